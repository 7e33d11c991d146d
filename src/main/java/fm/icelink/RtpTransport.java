/*
 * Carries one RTP stream between the media pipeline and an SrtpTransport. Outbound frames get
 * sequence numbers, timestamps, SSRC and payload type stamped into their packets. They may be kept
 * for NACK retransmission and wrapped in RED/ULPFEC before going to the SRTP transport. Inbound
 * frames update receive statistics, then pass through an optional NackBuffer, FEC recovery and an
 * optional JitterBuffer before being raised. Outbound control batches get a report and SDES and
 * have PLI/FIR throttled; inbound ones update RTT, loss, FEC activation and REMB. A Scheduler
 * alternates two items that turn measured octets into bitrate estimates, which video streams
 * advertise through REMB.
 */
package fm.icelink;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Subclasses supply only createFormatArray; all other behaviour is shared across the five type
 * parameters, where a TFrame carries TBuffers of a TFormat and the collection types group them.
 */
abstract class RtpTransport<TFrame extends MediaFrame<TBuffer, TBufferCollection, TFormat, TFrame>, TBuffer extends MediaBuffer<TFormat, TBuffer>, TBufferCollection extends MediaBufferCollection<TBuffer, TBufferCollection, TFormat>, TFormat extends MediaFormat<TFormat>, TFormatCollection extends MediaFormatCollection<TFormat, TFormatCollection>>
    extends MediaTransport<TFrame, TBuffer, TBufferCollection, TFormat, TFormatCollection> {

    /**
     * Serves as the array factory handed to the RtpSendBuffer and NackBuffer built in the
     * constructor, so implementations must return a TFrame array of exactly the requested length.
     */
    public abstract TFrame[] createFormatArray(int length);

    /**
     * Shared by every instance; verbose and debug messages are formatted only after the level
     * check, so disabled levels cost nothing on the media path.
     */
    private static ILog _log = Log.getLogger("FM.IceLink.Rtp.Transport");

    /**
     * Stays -1 until getNextTimestamp sees the first outbound frame; from then on every outbound
     * RTP timestamp is measured from this frame timestamp.
     */
    private long __baseFrameTimestamp = -1;

    /**
     * Decides whether outbound and retransmitted packets get an absolute send time header
     * extension; only SendOnly and SendReceive turn it on, so the Unset default leaves packets
     * untouched.
     */
    private StreamDirection __absoluteSenderTimeDirection = StreamDirection.Unset;

    /**
     * Read by getReport to choose an RR, an SR or no report, and by doStop to decide whether to
     * send BYE; the Inactive default means no report is produced until setDirection changes it.
     */
    private StreamDirection __direction = StreamDirection.Inactive;

    /**
     * Single fan-out delegate invoked by doSendControlFrames; it is non-null only while the
     * subscriber list below is non-empty, so the send path skips the event with one null check.
     */
    private IAction1<MediaControlFrame[]> _onSendControlFrames = null;
    /**
     * Subscriber list behind the fan-out delegate; the delegate iterates a copy of it, so a
     * handler may add or remove subscriptions during dispatch without disturbing the loop.
     */
    private List<IAction1<MediaControlFrame[]>> __onSendControlFrames = new ArrayList<IAction1<MediaControlFrame[]>>();

    /**
     * Null handlers are ignored. The fan-out delegate is created lazily on the first subscription
     * and reused afterwards; duplicates are appended, so a handler added twice runs twice per
     * send.
     */
    public void addOnSendControlFrames(IAction1<MediaControlFrame[]> value) {
        if (value == null) {
            return;
        }
        if (_onSendControlFrames == null) {
            _onSendControlFrames = new IAction1<MediaControlFrame[]>() {
                public void invoke(MediaControlFrame[] frames) {
                    // Notify all subscriptions.
                    for (IAction1<MediaControlFrame[]> action : new ArrayList<IAction1<MediaControlFrame[]>>(__onSendControlFrames)) {
                        action.invoke(frames);
                    }
                }
            };
        }

        __onSendControlFrames.add(value);
    }

    /**
     * If the handler is an IActionDelegate1, the stored instance with the same id is swapped in
     * first, so a freshly built delegate can unsubscribe one added earlier. Clearing the fan-out
     * delegate once the list empties lets doSendControlFrames skip the event entirely.
     */
    public void removeOnSendControlFrames(IAction1<MediaControlFrame[]> value) {
        // Delegates are matched by id, so an equivalent delegate instance removes the subscription.
        if (value instanceof IActionDelegate1) {
            IAction1<MediaControlFrame[]> match = Global.findIActionDelegate1WithId(__onSendControlFrames, ((IActionDelegate1<?>)value).getId());
            if (match != null) {
                value = match;
            }
        }

        __onSendControlFrames.remove(value);
        if (__onSendControlFrames.size() == 0) {
            _onSendControlFrames = null;
        }
    }

    /**
     * Routes SRTP receive events into the base class receiveFrame and receiveControlFrames; the
     * fixed ids give each delegate an identity independent of its anonymous instance. doStart
     * calls this only after confirming an SRTP transport is set.
     */
    private void attachTransportEvents() {
        getSrtpTransport().addOnReceiveFrame(new IActionDelegate1<TFrame>() {
            public String getId() {
                return "fm.icelink.MediaTransport<TFrame,TBuffer,TBufferCollection,TFormat,TFormatCollection>.receiveFrame";
            }

            public void invoke(TFrame e) {
                receiveFrame(e);
            }
        });
        getSrtpTransport().addOnReceiveControlFrames(new IActionDelegate1<MediaControlFrame[]>() {
            public String getId() {
                return "fm.icelink.MediaTransport<TFrame,TBuffer,TBufferCollection,TFormat,TFormatCollection>.receiveControlFrames";
            }

            public void invoke(MediaControlFrame[] e) {
                receiveControlFrames(e);
            }
        });
    }

    /**
     * Builds new delegates carrying the same ids as those in attachTransportEvents and passes them
     * to the SRTP transport's remove methods, so id-based matching there can find the originals.
     * Called at the end of doStop.
     */
    private void detachTransportEvents() {
        getSrtpTransport().removeOnReceiveFrame(new IActionDelegate1<TFrame>() {
            public String getId() {
                return "fm.icelink.MediaTransport<TFrame,TBuffer,TBufferCollection,TFormat,TFormatCollection>.receiveFrame";
            }

            public void invoke(TFrame e) {
                receiveFrame(e);
            }
        });
        getSrtpTransport().removeOnReceiveControlFrames(new IActionDelegate1<MediaControlFrame[]>() {
            public String getId() {
                return "fm.icelink.MediaTransport<TFrame,TBuffer,TBufferCollection,TFormat,TFormatCollection>.receiveControlFrames";
            }

            public void invoke(MediaControlFrame[] e) {
                receiveControlFrames(e);
            }
        });
    }

    /**
     * Set once in the constructor; it decides whether a REMB item is created (Video) and whether
     * codec stats carry a channel count (Audio), and it names the jitter, send and NACK buffers.
     */
    private StreamType _type;

    public StreamType getType() {
        return _type;
    }

    private void setType(StreamType value) {
        _type = value;
    }

    /**
     * Null or DisableBuffering turns NACK off in getNackEnabled; the constructor reads the value
     * it is given directly, so a non-null config is required at construction.
     */
    private NackConfig _nackConfig;

    public NackConfig getNackConfig() {
        return _nackConfig;
    }

    private void setNackConfig(NackConfig value) {
        _nackConfig = value;
    }

    /**
     * Null or Disabled makes getFecEnabled false; otherwise its minimum report count and
     * activation threshold drive RedFecActivated in processReportBlock.
     */
    private RedFecConfig _redFecConfig;

    public RedFecConfig getRedFecConfig() {
        return _redFecConfig;
    }

    private void setRedFecConfig(RedFecConfig value) {
        _redFecConfig = value;
    }

    /**
     * Read for every inbound frame by processJitterBuffer, so it must be non-null once frames
     * arrive; with DisableBuffering frames go straight to raiseReceiveFrame.
     */
    private JitterConfig _jitterConfig;

    public JitterConfig getJitterConfig() {
        return _jitterConfig;
    }

    private void setJitterConfig(JitterConfig value) {
        _jitterConfig = value;
    }

    /**
     * Created lazily from the first frame reaching processJitterBuffer, using that packet's
     * payload clock rate; later frames reuse it even if their payload type differs.
     */
    private JitterBuffer<TFrame, TBuffer, TBufferCollection, TFormat> _jitterBuffer;

    public JitterBuffer<TFrame, TBuffer, TBufferCollection, TFormat> getJitterBuffer() {
        return _jitterBuffer;
    }

    private void setJitterBuffer(JitterBuffer<TFrame, TBuffer, TBufferCollection, TFormat> value) {
        _jitterBuffer = value;
    }

    /**
     * Must be set before doStart, which refuses to start otherwise; outbound frames and control
     * frames go through it, and it also gives access to ICE for RTT and direct retransmission.
     */
    private SrtpTransport<TFrame, TBuffer, TBufferCollection, TFormat, TFormatCollection> _srtpTransport;

    public SrtpTransport<TFrame, TBuffer, TBufferCollection, TFormat, TFormatCollection> getSrtpTransport() {
        return _srtpTransport;
    }

    public void setSrtpTransport(SrtpTransport<TFrame, TBuffer, TBufferCollection, TFormat, TFormatCollection> value) {
        _srtpTransport = value;
    }

    /**
     * Counts payload octets only, since updateRtpSenderStatistics adds the payload length, not the
     * whole packet; used for sender reports and as the upstream bandwidth baseline.
     */
    private AtomicLong _octetsSentRtp;

    public AtomicLong getOctetsSentRtp() {
        return _octetsSentRtp;
    }

    private void setOctetsSentRtp(AtomicLong value) {
        _octetsSentRtp = value;
    }

    /**
     * Incremented once per RTP packet stamped by prepareBufferForSend; while it is zero, sender
     * reports carry an RTP timestamp of 0.
     */
    private AtomicLong _packetsSentRtp;

    public AtomicLong getPacketsSentRtp() {
        return _packetsSentRtp;
    }

    private void setPacketsSentRtp(AtomicLong value) {
        _packetsSentRtp = value;
    }

    /**
     * Incremented per control frame of an outbound batch by updateRtcpSenderStatistics, with
     * octets taken from each frame's data buffer.
     */
    private AtomicLong _octetsSentRtcp;

    public AtomicLong getOctetsSentRtcp() {
        return _octetsSentRtcp;
    }

    private void setOctetsSentRtcp(AtomicLong value) {
        _octetsSentRtcp = value;
    }

    private AtomicLong _packetsSentRtcp;

    public AtomicLong getPacketsSentRtcp() {
        return _packetsSentRtcp;
    }

    private void setPacketsSentRtcp(AtomicLong value) {
        _packetsSentRtcp = value;
    }

    /**
     * Counts the whole packet buffer, header included, unlike the sent counterpart; it is the
     * baseline for downstream bandwidth measurement.
     */
    private AtomicLong _octetsReceivedRtp;

    public AtomicLong getOctetsReceivedRtp() {
        return _octetsReceivedRtp;
    }

    private void setOctetsReceivedRtp(AtomicLong value) {
        _octetsReceivedRtp = value;
    }

    /**
     * Compared with the span of received packet indices in validateReportControlFrame to derive
     * cumulative and per-interval loss.
     */
    private AtomicLong _packetsReceivedRtp;

    public AtomicLong getPacketsReceivedRtp() {
        return _packetsReceivedRtp;
    }

    private void setPacketsReceivedRtp(AtomicLong value) {
        _packetsReceivedRtp = value;
    }

    /**
     * Incremented once per inbound batch rather than per control frame, with octets summed over
     * every frame in the batch.
     */
    private AtomicLong _octetsReceivedRtcp;

    public AtomicLong getOctetsReceivedRtcp() {
        return _octetsReceivedRtcp;
    }

    private void setOctetsReceivedRtcp(AtomicLong value) {
        _octetsReceivedRtcp = value;
    }

    private AtomicLong _packetsReceivedRtcp;

    public AtomicLong getPacketsReceivedRtcp() {
        return _packetsReceivedRtcp;
    }

    private void setPacketsReceivedRtcp(AtomicLong value) {
        _packetsReceivedRtcp = value;
    }

    /**
     * Counts each NACK passed on from the NackBuffer read callback; reported as the NACK count in
     * sender stats.
     */
    private AtomicLong _nacksSent;

    public AtomicLong getNacksSent() {
        return _nacksSent;
    }

    private void setNacksSent(AtomicLong value) {
        _nacksSent = value;
    }

    /**
     * Counts received generic NACK control frames, one per frame however many packet ids it lists;
     * reported in receiver stats.
     */
    private AtomicLong _nacksReceived;

    public AtomicLong getNacksReceived() {
        return _nacksReceived;
    }

    private void setNacksReceived(AtomicLong value) {
        _nacksReceived = value;
    }

    /**
     * Incremented only for PLIs that pass the send throttle in doSendControlFrames.
     */
    private AtomicLong _plisSent;

    public AtomicLong getPlisSent() {
        return _plisSent;
    }

    private void setPlisSent(AtomicLong value) {
        _plisSent = value;
    }

    /**
     * Counts every inbound PLI, including ones later filtered as too frequent.
     */
    private AtomicLong _plisReceived;

    public AtomicLong getPlisReceived() {
        return _plisReceived;
    }

    private void setPlisReceived(AtomicLong value) {
        _plisReceived = value;
    }

    /**
     * Incremented only when an outbound FIR passes the sequence-number and delay check.
     */
    private AtomicLong _firsSent;

    public AtomicLong getFirsSent() {
        return _firsSent;
    }

    private void setFirsSent(AtomicLong value) {
        _firsSent = value;
    }

    /**
     * Counts every inbound FIR, whether or not it is filtered afterwards.
     */
    private AtomicLong _firsReceived;

    public AtomicLong getFirsReceived() {
        return _firsReceived;
    }

    private void setFirsReceived(AtomicLong value) {
        _firsReceived = value;
    }

    /**
     * Shared by the jitter buffer and NACK buffer paths: each rejected push or write adds one.
     */
    private AtomicLong _packetsDiscarded;

    public AtomicLong getPacketsDiscarded() {
        return _packetsDiscarded;
    }

    private void setPacketsDiscarded(AtomicLong value) {
        _packetsDiscarded = value;
    }

    /**
     * Updated only when validateReportControlFrame fills a report block whose cumulative loss was
     * zero, so it reflects the last outgoing report rather than live state.
     */
    private int _inboundPacketsLostRtp;

    public int getInboundPacketsLostRtp() {
        return _inboundPacketsLostRtp;
    }

    private void setInboundPacketsLostRtp(int value) {
        _inboundPacketsLostRtp = value;
    }

    /**
     * Taken from the cumulative loss in the last report block received from the remote side.
     */
    private int _outboundPacketsLostRtp;

    public int getOutboundPacketsLostRtp() {
        return _outboundPacketsLostRtp;
    }

    private void setOutboundPacketsLostRtp(int value) {
        _outboundPacketsLostRtp = value;
    }

    /**
     * When true, sendReport sends nothing, but doSendControlFrames still prepends a report to
     * other outbound control frames.
     */
    private boolean _disableAutomaticReports;

    public boolean getDisableAutomaticReports() {
        return _disableAutomaticReports;
    }

    public void setDisableAutomaticReports(boolean value) {
        _disableAutomaticReports = value;
    }

    /**
     * Toggled by processReportBlock against the configured loss threshold; while true,
     * processSendFec wraps packets in RED and emits FEC frames.
     */
    private boolean _redFecActivated;

    public boolean getRedFecActivated() {
        return _redFecActivated;
    }

    private void setRedFecActivated(boolean value) {
        _redFecActivated = value;
    }

    /**
     * Created on the first send with FEC active and kept afterwards; every outbound media packet
     * is fed to it while FEC stays active.
     */
    private FecProducer _fecProducer;

    /**
     * Created when the first RED-wrapped packet is received.
     */
    private FecReceiver _fecReceiver;

    /**
     * Holds sent frames so resendRtpPacket can answer NACKs; created only when NACK buffering is
     * enabled at construction.
     */
    private RtpSendBuffer<TFrame, TBuffer, TBufferCollection, TFormat> _sendBuffer;

    public RtpSendBuffer<TFrame, TBuffer, TBufferCollection, TFormat> getSendBuffer() {
        return _sendBuffer;
    }

    private void setSendBuffer(RtpSendBuffer<TFrame, TBuffer, TBufferCollection, TFormat> value) {
        _sendBuffer = value;
    }

    /**
     * Orders inbound frames and produces NACK control frames for gaps; created together with the
     * send buffer.
     */
    private NackBuffer<TFrame, TBuffer, TBufferCollection, TFormat> _nackBuffer;

    public NackBuffer<TFrame, TBuffer, TBufferCollection, TFormat> getNackBuffer() {
        return _nackBuffer;
    }

    private void setNackBuffer(NackBuffer<TFrame, TBuffer, TBufferCollection, TFormat> value) {
        _nackBuffer = value;
    }

    /**
     * Never set to true in this class, so prepareBufferForSend always rewrites sequence numbers
     * and timestamps.
     */
    private boolean __videoBridgeMode = false;

    /**
     * 0 means unknown; latched from the first local SSRC list entry or the first sent frame, then
     * stamped into every outbound packet and control frame.
     */
    private long __currentLocalSynchronizationSource;

    /**
     * 0 until the first inbound packet, which also seeds the receive-statistics baselines in
     * updateRtpReceiverStatistics.
     */
    private long __currentRemoteSynchronizationSource;

    /**
     * -1 until a packet is sent, or for the receive field below, received; getCodecStats returns
     * null while the relevant one is unset.
     */
    private int __currentSendPayloadType = -1;

    private int __currentReceivePayloadType = -1;

    // Time at which the stream (and hence the RTP packet sequence) begins.
    private long __startTicks;

    // Number of report blocks received.
    private int __reportsReceived = 0;

    // Smoothed round trip time computed from receiver reports.
    private int __roundTripTimeRR = -1;

    // Last time a key frame was requested (PLI).
    private long __lastPliSendTimestamp = 0;

    // Last time a key frame was required (PLI).
    private long __lastPliReceiveTimestamp = 0;

    // Last time a key frame was requested (FIR).
    private long __lastFirSendTimestamp = 0;

    // Last time a key frame was required (FIR).
    private long __lastFirReceiveTimestamp = 0;

    // Sequence number of the last accepted inbound FIR.
    private int __lastFirReceiveSequenceNumber = -1;

    // Sequence number of the last outbound FIR.
    private int __lastFirSendSequenceNumber = -1;

    // Random start RTP timestamp offset.
    private int __startTimeOffset;

    // Total number of frames sent.
    private long __frameCount;

    // Interval between NACK statistics reports.
    private int __nackReportingInterval = 1000; //milliseconds

    /**
     * Window over which NACK counts, and round trip times, are compared with the poor and critical
     * thresholds before a warning is logged.
     */
    private int __nackNetworkConditionReportingInterval = 10000; //milliseconds

    // number of nack records sent within __NackReportingInterval milliseconds
    private int __nacksSentDuringInterval = 0;

    // number of nack records sent within __NackNetworkConditionReportingInterval milliseconds
    private int __nacksSentDuringNetworkConditionInterval = 0;

    // Last time __nacks performance data was sent
    private long __lastNackReportTicks = -1;

    // Last time __nacks network condition data was sent
    private long __lastNackNetworkConditionReportTicks = -1;

    // number of nack records received within __NackReportingInterval milliseconds
    private int __nacksReceivedDuringInterval = 0;

    // number of nack records received within __NackNetworkConditionReportingInterval milliseconds
    private int __nacksReceivedDuringNetworkConditionInterval = 0;

    /**
     * Extended sequence number the NackBuffer is expected to release next; -1 until the first
     * inbound frame arrives with NACK enabled.
     */
    private long __nextNackBufferSequenceNumber = -1;

    /**
     * 16-bit RTP sequence number paired with the position above; it wraps modulo 65536 while the
     * extended number keeps growing.
     */
    private int __nextNackBufferRtpSequenceNumber = -1;

    //Congestion control, alpha value for smoothed round trip time calculation
    private static double __roundTripTimeAlpha = 0.75;

    // Congestion control, threshold for sending warning messages
    // NACKs sent
    private int __nacksSentDuringIntervalPoorNetworkWarning = 200;
    /**
     * These thresholds are compared with counts gathered over the whole network-condition window,
     * not per second.
     */
    private int __nacksSentDuringIntervalCriticalNetworkWarning = 1500;
    //NACKs received
    private int __nacksReceivedDuringIntervalPoorNetworkWarning = 200;
    private int __nacksReceivedDuringIntervalCriticalNetworkWarning = 1500;

    /**
     * Round trip thresholds in milliseconds, checked in processReportBlock at most once per
     * network-condition window.
     */
    private int __roundTripTimePoorWarning = 300;
    private int __roundTripTimeCriticalWarning = 750;

    // Time report was last sent.
    private long __lastReportSent = -1;

    // Time between sender reports.
    private int __reportIntervalInTicks = Constants.getTicksPerSecond();

    // Lock for sent counters.
    private Object __sentCountsLock = new Object();

    // Lock for reading report block stats.
    private Object __receiveCountsLock = new Object();

    // Timestamp of first sent RTP packet.
    private long __firstSendRtpTimestamp = -1;

    // Sender start ticks.
    private long __firstSendTicks = -1;

    // Send RTP cycles per tick for computing sender report RTP timestamps.
    private double __sendRtpCyclesPerTick = -1;

    // Index of first received RTP packet.
    private long __minReceivedPacketIndex = -1;

    // Index of last received RTP packet.
    private long __maxReceivedPacketIndex = -1;

    /**
     * Snapshots from the previous report, so each report block carries loss for the interval since
     * the last report as well as cumulative loss.
     */
    private long __lastReceivedPacketCount = 0;

    private long __lastExpectedPacketCount = 0;

    // Last RTP timestamp transit delta.
    private long __lastReceiveTransit = 0;

    // Smoothed RTP timestamp transit deltas.
    private double __receiveJitter = 0;

    // Timestamp of last sender report NTP timestamp.
    private long __lastSenderReportNtpTimestamp = 0;

    // Sender report arrival ticks.
    private long __lastSenderReportTicks = 0;

    // Minimum received RTP timestamp.
    private long __minReceivedRtpTimestamp = -1;

    // Minimum received ticks.
    private long __minReceivedTicks = -1;

    // Receive RTP cycles per tick for computing RTP jitter.
    private double __receiveRtpCyclesPerTick = -1;

    // Current media sequence number.
    private int __currentMediaSequenceNumber;

    // Current RTP sequence number.
    private int __currentRtpSequenceNumber;

    // Current FEC sequence number.
    private int __currentFecSequenceNumber;

    // FEC buffer.
    private LinkedList<DataBuffer> __fecBuffer;

    // Exponential smoothing factor.
    private static float __smoothingFactor = 0.5f;

    //congestion control, smoothed uplink packet loss  
    private double __smoothedUplinkPacketLoss = -1;

    //congestion control, smoothed downlink packet loss
    private double __smoothedDownlinkPacketLoss = -1;

    //congestion control, last actual uplink bitrate
    private long __actualLatestUpstreamBitRate = -1;

    //congestion control, last actual downlink bitrate
    private long __actualLatestDownstreamBitRate = -1;

    // congestion control, the uplink bandwidth available, the smoothed value of the information
    // we receive from the remote peer remb messages, only populated if a REMB message is received.
    private long __smoothedUplinkBandwidthFromRemoteRemb = -1;

    //congestion control, number of outbound octets sent at the last start of bandwidth collection
    private long __octetsSentOnLastBWStatsCollectionStart = 0;

    //congestion control, number of inbound octets received at the last start of bandwidth collection 
    private long __octetsReceivedOnLastBWStatsCollectionStart = 0;

    //congestion control, scheduler time (ms) of the last start of bandwidth stats collection
    private long __lastBWStatsCollectionStartTimestamp = -1;

    // congestion control, do not update the bandwidth stats while collection is paused
    private boolean __ignoreStats = true;

    //congestion control, delay to start collecting bandwidth data
    private int __delayToStartCollectingBWData = 3000;

    //congestion control, how long we should collect the bandwidth data prior to processing it
    private int __durationOfBWDataCollection = 10000;

    //congestion control, scheduled item that triggers bandwidth stats data collection
    ScheduledItem _startCollectingBWStatsSI = null;

    //congestion control, scheduled item that processes the collected bandwidth stats
    ScheduledItem _processBandwidthStatsSI = null;

    // Runs the scheduled items while the transport is started.
    private Scheduler __scheduler = new Scheduler();

    // REMB outgoing messages
    // scheduled item that triggers sending a REMB message
    ScheduledItem _dispatchRembSI = null;

    //congestion control, estimated upstream bitrate, based on outbound octets sent
    private long __estimatedUpstreamBitrate = -1;

    //congestion control, estimated downstream bitrate, based on inbound octets received
    private long __estimatedDownstreamBitrate = -1;

    /**
     * Package-visible; -1 until the first bandwidth window has produced a measurement.
     */
    long getEstimatedUpstreamBitrate() {
        return __estimatedUpstreamBitrate;
    }

    private void setEstimatedUpstreamBitrate(long value) {
        __estimatedUpstreamBitrate = value;
        if (_log.getIsVerboseEnabled()) {
            // The log divides by 1,048,576, so for example 2,097,152 bps is printed as 2 mbps.
            float mbps = __estimatedUpstreamBitrate / 1.048576E06F;
            _log.verbose(StringExtensions.format("RTP Transport: Setting estimated upstream bitrate to {0} mbps.", FloatExtensions.toString(mbps)));
        }
    }

    private long getEstimatedDownstreamBitrate() {
        return __estimatedDownstreamBitrate;
    }

    private void setEstimatedDownstreamBitrate(long value) {
        __estimatedDownstreamBitrate = value;
        if (_log.getIsVerboseEnabled()) {
            float mbps = __estimatedDownstreamBitrate / 1.048576E06F;
            _log.verbose(StringExtensions.format("RTP Transport: Setting estimated downstream bitrate to {0} mbps.", FloatExtensions.toString(mbps)));
        }
    }

    /**
     * Entry point after NACK ordering. With FEC disabled, or for frames whose format is not RED,
     * the frame goes straight to the jitter stage. RED frames go to the FecReceiver; when it
     * reports a complete set, each packet it writes into __fecBuffer is mapped to a format by
     * payload type and depacketized by the SRTP transport. Recovered packets with an unknown
     * payload type are logged and skipped, as are those that depacketize to null.
     */
    private void processReceiveFec(TFrame frame) {
        if (!getFecEnabled()) {
            processJitterBuffer(frame);
        }
        // If wrapping red FEC packet, decode and process individual packets.
        else if (Global.equals(frame.getBuffer().getFormat().getName(), MediaFormat.getRedName())) {

            // Create FEC receiver if needed.
            if (_fecReceiver == null) {
                _fecReceiver = new FecReceiver();
            }

            // Add received RED packet to FEC receiver.
            RtpPacket rtpPacket = RtpPacket.wrap(frame.getBuffer().getDataBuffer());
            // Only when this returns true is __fecBuffer refilled and processed; otherwise nothing
            // is raised here for this RED frame.
            if (_fecReceiver.addReceivedRedPacket(rtpPacket.getHeaderLength(), rtpPacket.getSequenceNumber(), frame.getLastBuffer().getDataBuffer(), frame.getLastBuffer().getDataBuffer().getLength(), getPayloadType(MediaFormat.getUlpFecName()))) {
                // Process FEC buffer if we have all packets.
                __fecBuffer.clear();
                _fecReceiver.processReceivedFec(__fecBuffer);

                LinkedListEnumerator<DataBuffer> fecBufferEnumerator = __fecBuffer.getEnumerator();
                while (fecBufferEnumerator.moveNext()) {
                    // Retrieve RTP packet from FEC buffer.
                    DataBuffer fecPacketBuffer = fecBufferEnumerator.getCurrent();

                    // Decode individual RTP packets from FEC buffer
                    RtpPacket fecPacket = RtpPacket.wrap(fecPacketBuffer);
                    TFormat format = getFormat(fecPacket.getPayloadType());
                    if (format == null) {
                        _log.warn(StringExtensions.format("Unknown packet type of {0} received from Fec.", IntegerExtensions.toString(fecPacket.getPayloadType())));
                    }
                    else {
                        // Process depacketized frame.
                        TFrame fecFrame = getSrtpTransport().generateFrame(fecPacket, format);
                        if (fecFrame != null) {
                            processJitterBuffer(fecFrame);
                        }
                    }
                }
            }
        }
        // If unwrapped media packet, process it regularly.
        else {
            processJitterBuffer(frame);
        }
    }

    /**
     * With buffering disabled the frame is raised at once. Otherwise it is pushed and then every
     * frame the buffer considers ready is pulled and raised, so one call may raise zero, one or
     * several frames; a late frame is counted as discarded but the pull still runs.
     */
    private void processJitterBuffer(TFrame frame) {
        if (getJitterConfig().getDisableBuffering()) {
            raiseReceiveFrame(frame);
            return;
        }
        else {
            if (getJitterBuffer() == null) {
                RtpPacket rtpPacket = RtpPacket.wrap(frame.getBuffer().getDataBuffer());
                // The buffer's clock rate comes from the first frame's payload type, so that type
                // must map to a known format when the buffer is created.
                setJitterBuffer(new JitterBuffer<TFrame, TBuffer, TBufferCollection, TFormat>(getType().toString(), getFormat(rtpPacket.getPayloadType()).getClockRate(), getJitterConfig().getBufferLength()));
            }
            if (!getJitterBuffer().push(frame)) {
                getPacketsDiscarded().increment();
                if (_log.getIsDebugEnabled()) {
                    _log.debug("Jitter buffer is discarding late packet for stream.");
                }
            }
            // Raise the frames that are ready to leave the jitter buffer.
            getJitterBuffer().pull(new IActionDelegate1<TFrame>() {

                public String getId() {
                    return "fm.icelink.MediaTransport<TFrame,TBuffer,TBufferCollection,TFormat,TFormatCollection>.raiseReceiveFrame";
                }

                public void invoke(TFrame jitteredFrame) {
                    raiseReceiveFrame(jitteredFrame);
                }
            });
        }
    }

    /**
     * Statistics for the whole batch are updated first, then each frame is inspected: SRs record
     * their NTP time and arrival for later DLSR, report blocks feed RTT, loss and FEC, PLIs and
     * FIRs are throttled, NACKs trigger retransmission and REMBs feed uplink smoothing. Throttled
     * PLI and FIR frames are removed afterwards and the remaining frames are raised to listeners.
     */
    public void doReceiveControlFrames(MediaControlFrame[] controlFrames) {
        boolean filterPli = false;
        boolean filterFir = false;

        updateRtcpReceiverStatistics(controlFrames);

        for (MediaControlFrame controlFrame : controlFrames) {
            if (controlFrame instanceof ByeControlFrame) {
                if (_log.getIsVerboseEnabled()) {
                    _log.verbose(StringExtensions.format("Received RTCP goodbye (BYE) for {0} stream.", getType().toString()));
                }
            }
            else if (controlFrame instanceof SRControlFrame) {
                if (_log.getIsVerboseEnabled()) {
                    _log.verbose(StringExtensions.format("Received RTCP sender report (SR) for {0} stream.", getType().toString()));
                }
                SRControlFrame srControlFrame = (SRControlFrame)controlFrame;

                // Kept for validateReportControlFrame, which echoes the middle 32 bits back as LSR
                // and measures DLSR from the arrival ticks recorded here.
                __lastSenderReportNtpTimestamp = srControlFrame.getNtpTimestamp();
                __lastSenderReportTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
                ReportBlock reportBlock = srControlFrame.getReportBlock();
                if (reportBlock != null) {
                    processReportBlock(reportBlock);
                }
            }
            else if (controlFrame instanceof RRControlFrame) {
                if (_log.getIsVerboseEnabled()) {
                    _log.verbose(StringExtensions.format("Received RTCP receiver report (RR) for {0} stream.", getType().toString()));
                }
                RRControlFrame rrControlFrame = (RRControlFrame)controlFrame;
                ReportBlock reportBlock = rrControlFrame.getReportBlock();
                if (reportBlock != null) {
                    processReportBlock(reportBlock);
                }
            }
            else if (controlFrame instanceof AppControlFrame) {
                if (_log.getIsVerboseEnabled()) {
                    _log.verbose(StringExtensions.format("Received RTCP application-specific message for {0} stream.", getType().toString()));
                }
            }
            else if (controlFrame instanceof SdesControlFrame) {
                if (_log.getIsVerboseEnabled()) {
                    _log.verbose(StringExtensions.format("Received RTCP source description (SDES) for {0} stream.", getType().toString()));
                }
            }
            else if (controlFrame instanceof AfbControlFrame) {
                if (_log.getIsVerboseEnabled()) {
                    _log.verbose(StringExtensions.format("Received RTCP application feedback (AFB) for {0} stream.", getType().toString()));
                }
            }
            else if (controlFrame instanceof PliControlFrame) {
                if (_log.getIsVerboseEnabled()) {
                    _log.verbose(StringExtensions.format("Received RTCP picture loss indication (PLI) for {0} stream.", getType().toString()));
                }
                getPlisReceived().increment();

                long currentTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());

                // Ignore the request if key frame delay has not elapsed since the last key frame.
                if (__lastPliReceiveTimestamp == -1 || currentTicks - __lastPliReceiveTimestamp > getKeyFrameDelayTicks()) {
                    // Only an accepted PLI moves the window, so a filtered PLI does not extend it.
                    __lastPliReceiveTimestamp = currentTicks;
                }
                else {
                    // Marks every PLI in this batch for removal, not just this one.
                    filterPli = true;
                }
            }
            else if (controlFrame instanceof FirControlFrame) {
                if (_log.getIsVerboseEnabled()) {
                    _log.verbose(StringExtensions.format("Received RTCP full intra refresh (FIR) for {0} stream.", getType().toString()));
                }
                getFirsReceived().increment();

                // Ignore repeated FIRs that arrive before the key frame delay has elapsed.
                FirControlFrame firControlFrame = (FirControlFrame)controlFrame;
                int sequenceNumber = firControlFrame.getEntry().getSequenceNumber();

                // Handle sequence number wrap-around.
                int sequenceNumberDelta = 1;
                // The first FIR ever seen is given a delta of 1 and is therefore always accepted.
                if (__lastFirReceiveSequenceNumber != -1) {
                    sequenceNumberDelta = getFirSequenceNumberDelta(sequenceNumber, __lastFirReceiveSequenceNumber);
                }

                long currentTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
                // A newer sequence number is accepted at once, a repeat of the same number only
                // after the key frame delay, and an older number is always filtered. Example: last
                // 254 and new 2 give a delta of 4 after wrapping, so the FIR passes.
                if (sequenceNumberDelta > 0 || (sequenceNumberDelta == 0 && currentTicks - __lastFirReceiveTimestamp > getKeyFrameDelayTicks())) {
                    __lastFirReceiveTimestamp = currentTicks;
                    __lastFirReceiveSequenceNumber = sequenceNumber;
                    firControlFrame.getEntry().setLastSequenceNumber(sequenceNumber);
                }
                else {
                    // As with PLIs, a single rejected FIR removes every FIR in the batch.
                    filterFir = true;
                }
            }
            else if (controlFrame instanceof SliControlFrame) {
                if (_log.getIsVerboseEnabled()) {
                    _log.verbose(StringExtensions.format("Received RTCP slice loss indication (SLI) for {0} stream.", getType().toString()));
                }
            }
            else if (controlFrame instanceof RpsiControlFrame) {
                if (_log.getIsVerboseEnabled()) {
                    _log.verbose(StringExtensions.format("Received RTCP reference picture selection indication (RPSI) for {0} stream.", getType().toString()));
                }
            }
            else if (controlFrame instanceof GenericNackControlFrame) {
                // Process generic NACK.
                processGenericNack((GenericNackControlFrame)controlFrame);
                if (_log.getIsVerboseEnabled()) {
                    _log.verbose(StringExtensions.format("Received RTCP generic NACK for {0} stream.", getType().toString()));
                }
                // Update NACK stats.
                updateNackReceiverStatistics();
            }
            else if (controlFrame instanceof RembControlFrame) {
                processRembControlFrame((RembControlFrame)controlFrame);
            }
        }

        // Filtering happens after the loop, so the counters above include the dropped requests.
        controlFrames = filterInboundControlFrames(controlFrames, filterPli, filterFir);

        raiseReceiveControlFrames(controlFrames);
    }

    /**
     * Returns a new array in the original order; with both flags false it is simply a copy of the
     * input.
     */
    private MediaControlFrame[] filterInboundControlFrames(MediaControlFrame[] controlFrames, boolean filterPli, boolean filterFir) {
        ArrayList<MediaControlFrame> filteredControlFrames = new ArrayList<MediaControlFrame>();
        for (MediaControlFrame controlFrame : controlFrames) {
            if (filterPli && controlFrame instanceof PliControlFrame) {
                if (_log.getIsVerboseEnabled()) {
                    _log.verbose(StringExtensions.format("Discarding inbound PLI control frame (too frequent, RTT={0}).", IntegerExtensions.toString(getRoundTripTime())));
                }
            }
            else if (filterFir && controlFrame instanceof FirControlFrame) {
                if (_log.getIsVerboseEnabled()) {
                    _log.verbose(StringExtensions.format("Discarding inbound FIR control frame (too frequent, RTT={0}).", IntegerExtensions.toString(getRoundTripTime())));
                }
            }
            else {
                filteredControlFrames.add(controlFrame);
            }
        }
        return filteredControlFrames.toArray(new MediaControlFrame[0]);
    }

    /**
     * Receive statistics are updated for every frame, including ones the NACK buffer later
     * rejects. Without NACK the frame goes directly to FEC and jitter processing. With NACK,
     * frames are written into the NackBuffer and drained in order, and NACK control frames
     * produced during the drain are sent back to the remote peer.
     */
    public void doReceiveFrame(TFrame frame) {
        RtpPacket rtpPacket = RtpPacket.wrap(frame.getBuffer().getDataBuffer());
        updateRtpReceiverStatistics(rtpPacket, frame.getBuffer().getSequenceNumber(), frame.getBuffer().getFormat().getClockRate());

        if (!getNackEnabled()) {
            processReceiveFec(frame);
            return;
        }

        // Initialize the next expected NACK buffer position.
        if (__nextNackBufferSequenceNumber == -1) {
            __nextNackBufferSequenceNumber = frame.getBuffer().getSequenceNumber();
            __nextNackBufferRtpSequenceNumber = frame.getBuffer().getRtpSequenceNumber();
        }

        // If the frame lies beyond the NACK buffer window, flush the pending positions up to it.
        if (frame.getBuffer().getSequenceNumber() - __nextNackBufferSequenceNumber > getNackBuffer().getLength()) {
            // The flush reads each position from the expected one up to the new frame with
            // timestamp -1 and no NACK callback. Example: with buffer length 100, expected 1000
            // and an arriving frame 1150, positions 1000 to 1149 are read out before the new frame
            // is written.
            long sequenceNumber = __nextNackBufferSequenceNumber;
            int rtpSequenceNumber = __nextNackBufferRtpSequenceNumber;
            while (sequenceNumber < frame.getBuffer().getSequenceNumber()) {
                getNackBuffer().read(sequenceNumber, rtpSequenceNumber, -1L, new IActionDelegate1<TFrame>() {
                    public String getId() {
                        return "fm.icelink.RtpTransport<TFrame,TBuffer,TBufferCollection,TFormat,TFormatCollection>.processReceiveFec";
                    }

                    public void invoke(TFrame readFrame) {
                        processReceiveFec(readFrame);
                    }
                }, null);
                // RTP numbers wrap at 16 bits while the extended number keeps counting, so 65535
                // is followed by 0.
                rtpSequenceNumber = (rtpSequenceNumber + 1) % 65536;
                sequenceNumber++;
            }
            __nextNackBufferSequenceNumber = frame.getBuffer().getSequenceNumber();
        }

        // A false write means the frame is stale or a duplicate; it is counted and dropped, but
        // the drain below still runs.
        if (!getNackBuffer().write(frame)) {
            getPacketsDiscarded().increment();
            if (_log.getIsDebugEnabled()) {
                _log.debug("NACK buffer is discarding stale/duplicate packet for video stream.");
            }
        }

        // Drain every frame that is ready, sending NACKs for missing packets.
        while (getNackBuffer().read(__nextNackBufferSequenceNumber, __nextNackBufferRtpSequenceNumber, frame.getTimestamp(), new IActionDelegate1<TFrame>() {
            public String getId() {
                return "fm.icelink.RtpTransport<TFrame,TBuffer,TBufferCollection,TFormat,TFormatCollection>.nackBufferReadFrameCallback";
            }

            public void invoke(TFrame readFrame) {
                nackBufferReadFrameCallback(readFrame);
            }
        }, new IActionDelegate1<GenericNackControlFrame>() {
            public String getId() {
                return "fm.icelink.RtpTransport<TFrame,TBuffer,TBufferCollection,TFormat,TFormatCollection>.nackBufferReadNackCallback";
            }

            public void invoke(GenericNackControlFrame nack) {
                nackBufferReadNackCallback(nack);
            }
        })) {
        }
    }

    /**
     * Advances the expected position past the released frame before processing it, so the drain
     * loop in doReceiveFrame asks for the following position next.
     */
    private void nackBufferReadFrameCallback(TFrame frame) {
        __nextNackBufferSequenceNumber = frame.getBuffer().getSequenceNumber() + 1;
        __nextNackBufferRtpSequenceNumber = (frame.getBuffer().getRtpSequenceNumber() + 1) % 65536;
        processReceiveFec(frame);
    }

    /**
     * Each NACK goes out as its own single-frame batch and is then counted for the NACK rate
     * warnings.
     */
    private void nackBufferReadNackCallback(GenericNackControlFrame nack) {
        super.sendControlFrames(new MediaControlFrame[]{nack});
        updateNackSenderStatistics();
    }

    /**
     * Ignored outside a collection window. The first value seeds the average; later ones are
     * blended with factor 0.5, so 1,000,000 then 600,000 gives 800,000. processBandwidthStats uses
     * the result to cap the upstream estimate.
     */
    private void processRembControlFrame(RembControlFrame frame) {
        if (_log.getIsVerboseEnabled()) {
            _log.verbose(StringExtensions.format("RTP Transport: Received {0}", frame.toString()));
        }

        synchronized (__lock) {
            if (!__ignoreStats) {
                long bitrate = frame.getBitrate();
                // Smooth using an exponential moving average.
                if (__smoothedUplinkBandwidthFromRemoteRemb <= 0.0) {
                    __smoothedUplinkBandwidthFromRemoteRemb = bitrate;
                }
                else {
                    __smoothedUplinkBandwidthFromRemoteRemb = (long)(bitrate * __smoothingFactor + __smoothedUplinkBandwidthFromRemoteRemb * (1 - __smoothingFactor));
                }
            }
        }
    }

    /**
     * FIR sequence numbers are 8-bit, so differences are folded into roughly -128 to 128. Example:
     * new 2 and last 254 give -252, plus 256 is 4 (newer); new 250 and last 3 give 247, minus 256
     * is -9 (older).
     */
    private int getFirSequenceNumberDelta(int newSequenceNumber, int lastSequenceNumber) {
        int firSequenceNumberDelta = newSequenceNumber - lastSequenceNumber;
        if (firSequenceNumberDelta < -128) {
            firSequenceNumberDelta = firSequenceNumberDelta + 256;
        }
        else if (firSequenceNumberDelta > 128) {
            firSequenceNumberDelta = firSequenceNumberDelta - 256;
        }
        return firSequenceNumberDelta;
    }

    /**
     * Handles a report block the remote side sent about this stream: counts it, derives RTT from
     * LSR and DLSR when an LSR is present, feeds uplink loss into bandwidth estimation, updates
     * the NACK retransmission timeout, warns on high RTT, toggles RED/FEC by loss, and records the
     * remote's cumulative loss count.
     */
    private void processReportBlock(ReportBlock reportBlock) {
        __reportsReceived++;

        // Determine round trip time.
        if (reportBlock.getLastSenderReportTimestamp() > 0) {
            long receivedNtpMs = DateExtensions.getTicks(NetworkTimeProtocol.compactNtpToDateTime(reportBlock.getLastSenderReportTimestamp())) / Constants.getTicksPerMillisecond();
            long adjustmentMs = (reportBlock.getDelaySinceLastSenderReport() * 1000L) / 65536L;
            // The current time is converted to compact NTP and back, so it has the same precision
            // and epoch as the LSR it is compared with.
            long nowNtpMs = DateExtensions.getTicks(NetworkTimeProtocol.compactNtpToDateTime(NetworkTimeProtocol.dateTimeToCompactNtp(DateExtensions.getUtcNow()))) / Constants.getTicksPerMillisecond();
            // RTT is now minus LSR minus DLSR, all in ms. DLSR arrives in 1/65536 s, so 13107
            // becomes 199 ms; with now at 10,300 ms and LSR at 10,000 ms the result is 101 ms.
            long calculatedRoundTripMs = nowNtpMs - receivedNtpMs - adjustmentMs;
            // The first sample is taken as is; later ones are smoothed with alpha 0.75, so a
            // previous 100 ms and a new 140 ms give 110 ms.
            if (__roundTripTimeRR == -1) {
                __roundTripTimeRR = (int)calculatedRoundTripMs;
            }
            else {
                __roundTripTimeRR = (int)(__roundTripTimeAlpha * __roundTripTimeRR + (1.0 - __roundTripTimeAlpha) * calculatedRoundTripMs);
            }
            // Estimated available re-computation based on receiver report.
            synchronized (__lock) {
                if (!__ignoreStats) {
                    updateLossBasedEstimatedAvailableBandwidth(reportBlock.getPercentLost(), true);
                }
            }

            // Update NACK buffer round trip time.
            if (getNackEnabled()) {
                // getRoundTripTime prefers the ICE RTT, so the timeout is not necessarily the
                // value just computed.
                getNackBuffer().setRetransmissionTimeout(getRoundTripTime());
            }

            // Periodically warn about a high round trip time.
            long currentTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
            // Shares its timestamp with the NACK network-condition warnings, so RTT and NACK
            // condition checks together run at most once per window; while the timestamp is still
            // -1 the elapsed value is huge and the check runs at once.
            long timeElapsed = (currentTicks - __lastNackNetworkConditionReportTicks) / Constants.getTicksPerMillisecond();
            if (timeElapsed > __nackNetworkConditionReportingInterval) {
                if (getRoundTripTime() > __roundTripTimeCriticalWarning) {
                    _log.warn(StringExtensions.format("Critical network condition detected! Round trip time exceeding {0}ms.", IntegerExtensions.toString(getRoundTripTime())));
                }
                else if (getRoundTripTime() > __roundTripTimePoorWarning) {
                    _log.warn(StringExtensions.format("Poor network condition detected! Round trip time exceeding {0}ms.", IntegerExtensions.toString(getRoundTripTime())));
                }
                __lastNackNetworkConditionReportTicks = currentTicks;
            }
        }

        // Activate/deactivate FEC based on configuration and network condition.
        if (getFecEnabled() && __reportsReceived > getRedFecConfig().getMinimumReportsBeforeFec()) {
            if (!getRedFecActivated() && reportBlock.getPercentLost() * 100.0 >= getRedFecConfig().getActivationThreshold()) {
                _log.info(StringExtensions.format("Activating FEC for RTP Transport '{0}'.", super.getId()));
                setRedFecActivated(true);
            }
            if (getRedFecActivated() && reportBlock.getPercentLost() * 100.0 < getRedFecConfig().getActivationThreshold()) {
                _log.info(StringExtensions.format("Deactivating FEC for RTP Transport '{0}'.", super.getId()));
                setRedFecActivated(false);
            }
        }

        // Update number of packets lost.
        setOutboundPacketsLostRtp(reportBlock.getCumulativeNumberOfPacketsLost());
    }

    /**
     * Each generic NACK names one packet id plus a bitmask of following ids, where index i means
     * id plus i modulo 65536. Example: id 65534 with bits 1 and 3 set resends 65534, 65535 and 1.
     */
    private void processGenericNack(GenericNackControlFrame controlFrame) {
        for (GenericNack genericNack : controlFrame.getGenericNacks()) {
            resendRtpPacket(genericNack.getPacketId());
            int packetId = genericNack.getPacketId();
            for (int index = 1; index <= genericNack.getLostPacketIdPlusLength(); index++) {
                if (genericNack.getLostPacketIdPlus(index)) {
                    resendRtpPacket((packetId + index) % 65536);
                }
            }
        }
    }

    /**
     * Fills in the local SSRC if still unknown, then for a non-empty batch throttles PLI and FIR,
     * makes sure a report comes first and SDES second, stamps SSRCs and derived fields into every
     * frame and counts them. Subscribers see the final array just before the SRTP transport sends
     * it; nothing is sent if no SRTP transport is set.
     */
    public void doSendControlFrames(MediaControlFrame[] controlFrames) {
        if (__currentLocalSynchronizationSource == 0) {
            long[] localSyncSources = getLocalSynchronizationSources();
            if (localSyncSources != null && ArrayExtensions.getLength(localSyncSources) > 0) {
                __currentLocalSynchronizationSource = localSyncSources[0];
            }
        }

        // An empty batch skips every adjustment below and is forwarded unchanged.
        if (ArrayExtensions.getLength(controlFrames) > 0) {
            // Drop the whole send if a PLI or FIR comes before the key frame delay has elapsed.
            for (int index = 0; index < controlFrames.length; index++) {
                // The send window moves only when a PLI passes, so rapid repeats stay blocked
                // until 2xRTT, or one second, after the last PLI actually sent.
                if (controlFrames[index] instanceof PliControlFrame) {
                    long currentTicksPli = DateExtensions.getTicks(DateExtensions.getUtcNow());

                    // Exit if key frame delay has not elapsed since the last key frame.
                    if (__lastPliSendTimestamp != -1 && currentTicksPli - __lastPliSendTimestamp <= getKeyFrameDelayTicks()) {
                        return;
                    }

                    // Save last time sent.
                    __lastPliSendTimestamp = currentTicksPli;

                    // Record PLI sent.
                    getPlisSent().increment();

                    if (_log.getIsDebugEnabled()) {
                        _log.debug(StringExtensions.format("Sending RTCP picture loss indication (PLI) for {0} stream (RTT={1}).", getType().toString(), IntegerExtensions.toString(getRoundTripTime())));
                    }

                }
                else if (controlFrames[index] instanceof FirControlFrame) {
                    // Same acceptance rule as inbound FIRs; a rejected FIR drops the whole batch,
                    // including any PLI already counted earlier in this loop.
                    FirControlFrame firControlFrame = (FirControlFrame)controlFrames[index];
                    int sequenceNumber = firControlFrame.getEntry().getSequenceNumber();

                    // Handle sequence number wrap-around.
                    int sequenceNumberDelta = 1;
                    if (__lastFirSendSequenceNumber != -1) {
                        sequenceNumberDelta = getFirSequenceNumberDelta(sequenceNumber, __lastFirSendSequenceNumber);
                    }

                    long currentTicksFir = DateExtensions.getTicks(DateExtensions.getUtcNow());
                    if (sequenceNumberDelta > 0 || (sequenceNumberDelta == 0 && (currentTicksFir - __lastFirSendTimestamp) > getKeyFrameDelayTicks())) {
                        __lastFirSendTimestamp = currentTicksFir;
                        __lastFirSendSequenceNumber = sequenceNumber;
                        getFirsSent().increment();
                        if (_log.getIsDebugEnabled()) {
                            _log.debug(StringExtensions.format("Sending RTCP full intra refresh (FIR) for {0} stream (RTT={1}, SN={2}).", getType().toString(), IntegerExtensions.toString(getRoundTripTime()), IntegerExtensions.toString(sequenceNumber)));
                        }
                    }
                    else {
                        // Exit if key frame delay has not elapsed since the last key frame.
                        return;
                    }
                }
            }

            // A report must be the first frame; getReport returns null for Inactive, and then
            // nothing is prepended.
            if (controlFrames.length < 1 || (!(controlFrames[0] instanceof SRControlFrame) && !(controlFrames[0] instanceof RRControlFrame))) {
                ReportControlFrame reportControlFrame = getReport();
                if (reportControlFrame != null) {
                    ArrayList<MediaControlFrame> sourceControlFrames = new ArrayList<MediaControlFrame>();
                    for (MediaControlFrame controlFrame : controlFrames) {
                        sourceControlFrames.add(controlFrame);
                    }
                    ArrayListExtensions.insert(sourceControlFrames, 0, reportControlFrame);
                    controlFrames = sourceControlFrames.toArray(new MediaControlFrame[0]);
                }
            }

            // SDES carrying the canonical name is inserted at index 1, after the report; if no
            // report was prepended it lands after the caller's first frame.
            if (controlFrames.length < 2 || (!(controlFrames[1] instanceof SdesControlFrame))) {
                SdesControlFrame sdesControlFrame = getSdes();
                if (sdesControlFrame != null) {
                    ArrayList<MediaControlFrame> sourceControlFrames = new ArrayList<MediaControlFrame>();
                    for (MediaControlFrame controlFrame : controlFrames) {
                        sourceControlFrames.add(controlFrame);
                    }
                    ArrayListExtensions.insert(sourceControlFrames, 1, sdesControlFrame);
                    // Replace all frames with source updated frames.
                    controlFrames = sourceControlFrames.toArray(new MediaControlFrame[0]);
                }
            }

            // Fields left at 0 by callers or by getReport are filled here, so SSRCs learned later
            // still reach frames built earlier; each frame is counted after its fix-up.
            for (int index = 0; index < controlFrames.length; index++) {
                if (controlFrames[index] instanceof SRControlFrame) {
                    validateSRControlFrame((SRControlFrame)controlFrames[index]);
                }
                else if (controlFrames[index] instanceof RRControlFrame) {
                    validateRRControlFrame((RRControlFrame)controlFrames[index]);
                }
                else if (controlFrames[index] instanceof SdesControlFrame) {
                    validateSdesControlFrame((SdesControlFrame)controlFrames[index]);
                }
                else if (controlFrames[index] instanceof FeedbackControlFrame) {
                    validateFeedbackControlFrame((FeedbackControlFrame)controlFrames[index]);
                }
                else if (controlFrames[index] instanceof ByeControlFrame) {
                    validateByeControlFrame((ByeControlFrame)controlFrames[index]);
                }
                else if (controlFrames[index] instanceof AppControlFrame) {
                    validateAppControlFrame((AppControlFrame)controlFrames[index]);
                }
                updateRtcpSenderStatistics(controlFrames[index]);
            }
        }

        // Read once, so the null check and the send use the same transport.
        SrtpTransport<TFrame, TBuffer, TBufferCollection, TFormat, TFormatCollection> srtpTransport = getSrtpTransport();
        if (srtpTransport != null) {
            if (_onSendControlFrames != null) {
                _onSendControlFrames.invoke(controlFrames);
            }

            srtpTransport.sendControlFrames(controlFrames);
        }
    }

    /**
     * The first call only starts the clock; afterwards a report goes out whenever more than one
     * second of ticks has passed. Both send and receive statistics call this, so reports flow as
     * long as any RTP traffic does.
     */
    private void sendReportIfNeeded() {
        if (__lastReportSent == -1) {
            __lastReportSent = DateExtensions.getTicks(DateExtensions.getUtcNow());
        }
        else {
            long now = DateExtensions.getTicks(DateExtensions.getUtcNow());
            if ((now - __lastReportSent) > __reportIntervalInTicks) {
                __lastReportSent = now;
                sendReport();
            }
        }
    }

    /**
     * Exceptions are logged at debug level and not rethrown, so a failed report never escapes into
     * the packet path that called sendReportIfNeeded.
     */
    private void sendReport() {
        try {
            if (!getDisableAutomaticReports()) {
                super.sendControlFrames(new MediaControlFrame[]{getReport()});

            }
        }
        catch (Exception ex) {
            _log.debug("Could not send RTCP report.", ex);
        }
    }

    /**
     * Scans buffers from last to first and handles only the first packetized one, returning true
     * once such a buffer exists even if preparing it failed; false means no buffer was packetized.
     * A frame that prepares successfully is counted, stored for retransmission when NACK is on,
     * and sent through processSendFec.
     */
    public boolean doSendFrame(TFrame frame) {
        if (ArrayExtensions.getLength(frame.getBuffers()) == 0) {
            _log.error("Frame has no buffers to send!");
        }
        for (int index = ArrayExtensions.getLength(frame.getBuffers()) - 1; index >= 0; index--) {
            TBuffer buffer = frame.getBuffers()[index];
            if (buffer.getFormat().getIsPacketized()) {
                if (prepareBufferForSend(buffer, frame)) {
                    __frameCount++;
                    // Store sent buffers. 
                    if (getNackEnabled()) {
                        getSendBuffer().write(frame);
                    }
                    // Process FEC if enabled.
                    processSendFec(frame);
                }
                return true;
            }
        }
        _log.error("Frame has no packetized buffers to send. Are you missing a packetizer?");
        return false;
    }

    /**
     * Stamps each RTP packet of the buffer in place: optional absolute send time, sequence number
     * and timestamp, SSRC, CSRCs and payload type, and records each packet's media sequence
     * number. Returns false if the frame has no SSRC or the format has no negotiated payload type;
     * packets stamped before that point keep their changes.
     */
    private boolean prepareBufferForSend(TBuffer buffer, TFrame frame) {
        // If frame does not have a source, exit.
        if (frame.getSynchronizationSource() == -1) {
            _log.error("RTP Transport cannot process frame. SynchronizationSource not set.");
            return false;
        }

        // One media sequence number per data buffer, filled in the loop; entries not reached stay
        // 0.
        buffer.setSequenceNumbers(new long[ArrayExtensions.getLength(buffer.getDataBuffers())]);

        for (int index = 0; index < ArrayExtensions.getLength(buffer.getDataBuffers()); index++) {
            RtpPacket rtpPacket = RtpPacket.wrap(buffer.getDataBuffers()[index]);

            if (Global.equals(getAbsoluteSenderTimeDirection(), StreamDirection.SendOnly) || Global.equals(getAbsoluteSenderTimeDirection(), StreamDirection.SendReceive)) {
                rtpPacket.setAbsSendTime(getRtpHeaderExtensionRegistry());
            }

            // The first sent frame's SSRC becomes the stream's SSRC, and later frames carrying a
            // different one are still stamped with it.
            if (__currentLocalSynchronizationSource == 0) {
                __currentLocalSynchronizationSource = frame.getSynchronizationSource();
            }

            if (!__videoBridgeMode) { //When false, sender will be generating timestamps and sequence numbers to ensure that all sources within an RTP Session are consistent
                // Set outbound RTP sequence number.
                LongHolder mediaSeqNumber = new LongHolder(0);

                // Each packet of the frame gets its own consecutive RTP sequence number but the
                // same RTP timestamp, derived from the frame timestamp.
                rtpPacket.setSequenceNumber(getNextRtpSequenceNumber(mediaSeqNumber));
                buffer.getSequenceNumbers()[index] = mediaSeqNumber.getValue();
                // Offset the RTP timestamp from the first frame timestamp.
                rtpPacket.setTimestamp(getNextTimestamp(frame.getTimestamp()));
            }

            // Set synchronization source.
            rtpPacket.setSynchronizationSource(__currentLocalSynchronizationSource);

            // Set contributing sources.
            rtpPacket.setContributingSources(frame.getContributingSources());

            // Ensure payload type is set.
            int payloadType = getPayloadType(buffer.getFormat().getName());
            if (payloadType == -1) {
                _log.error("RTP Transport cannot process frame. No matching payload types found.");
                return false;
            }
            rtpPacket.setPayloadType(payloadType);

            // Update stats.
            updateRtpSenderStatistics(rtpPacket);
        }

        return true;
    }

    /**
     * Preconditions are checked before any side effect, so a failed start attaches no events. The
     * two bandwidth items are always scheduled; the REMB item exists only for video streams.
     */
    public boolean doStart() {
        if (super.getParameters() == null) {
            _log.error("Cannot start RTP transport. Rtp.Parameters must be set.");
            return false;
        }
        if (getSrtpTransport() == null) {
            _log.error("Cannot start RTP transport. Srtp.Transport must be set.");
            return false;
        }
        attachTransportEvents();
        // Start time used by getAverageFrameRate.
        __startTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
        __scheduler.add(_startCollectingBWStatsSI);
        __scheduler.add(_processBandwidthStatsSI);
        if (_dispatchRembSI != null) {
            __scheduler.add(_dispatchRembSI);
        }
        __scheduler.start();

        return true;
    }

    /**
     * Sends a report plus BYE unless the direction is Inactive, then removes the scheduled items
     * and stops the scheduler before detaching the receive events.
     */
    public boolean doStop() {
        if (!Global.equals(getDirection(), StreamDirection.Inactive)) {
            sendBye(null);
        }
        __scheduler.remove(_startCollectingBWStatsSI);
        __scheduler.remove(_processBandwidthStatsSI);
        __scheduler.remove(_dispatchRembSI);
        __scheduler.stop();
        detachTransportEvents();

        return true;
    }

    /**
     * Counters are created once here. The RTP timestamp offset and the starting RTP and FEC
     * sequence numbers are randomized. Send and NACK buffers exist only when NACK buffering is
     * enabled, matching getNackEnabled.
     */
    public RtpTransport(Object lockObject, StreamType type, NackConfig nackConfig, RedFecConfig redFecConfig, JitterConfig jitterConfig, boolean disableAutomaticReports) {
        super(lockObject);

        // Set parameters.
        setType(type);
        setNackConfig(nackConfig);
        setRedFecConfig(redFecConfig);
        setJitterConfig(jitterConfig);
        setDisableAutomaticReports(disableAutomaticReports);
        setOctetsSentRtp(new AtomicLong());
        setPacketsSentRtp(new AtomicLong());
        setOctetsSentRtcp(new AtomicLong());
        setPacketsSentRtcp(new AtomicLong());
        setOctetsReceivedRtp(new AtomicLong());
        setPacketsReceivedRtp(new AtomicLong());
        setOctetsReceivedRtcp(new AtomicLong());
        setPacketsReceivedRtcp(new AtomicLong());
        setNacksSent(new AtomicLong());
        setNacksReceived(new AtomicLong());
        setPlisSent(new AtomicLong());
        setPlisReceived(new AtomicLong());
        setFirsSent(new AtomicLong());
        setFirsReceived(new AtomicLong());
        setPacketsDiscarded(new AtomicLong());

        // Set initial start time offset.
        __startTimeOffset = LockedRandomizer.next(65535, Integer.MAX_VALUE);

        // Set initial RTP sequence numbers within a limited range.
        __currentMediaSequenceNumber = 0;
        __currentRtpSequenceNumber = LockedRandomizer.next(64512) + 512; // in [512, 65024)
        __currentFecSequenceNumber = LockedRandomizer.next(64512) + 512; // in [512, 65024)
        // Instantiate FEC buffer.
        __fecBuffer = new LinkedList<DataBuffer>();

        // Instantiate send and receive buffers.
        if (!nackConfig.getDisableBuffering()) {
            setSendBuffer(new RtpSendBuffer<TFrame, 
                    TBuffer, TBufferCollection, TFormat>(getType().toString(), getNackConfig().getSendBufferLength(), new IFunctionDelegate1<Integer, TFrame[]>() {
                public String getId() {
                    return "fm.icelink.RtpTransport<TFrame,TBuffer,TBufferCollection,TFormat,TFormatCollection>.createFormatArray";
                }

                public TFrame[] invoke(Integer arg1) {
                    return createFormatArray(arg1);
                }
            }));
            setNackBuffer(new NackBuffer<TFrame, 
                    TBuffer, TBufferCollection, TFormat>(getType().toString(), getNackConfig().getReceiveBufferLength(), new IFunctionDelegate1<Integer, TFrame[]>() {
                public String getId() {
                    return "fm.icelink.RtpTransport<TFrame,TBuffer,TBufferCollection,TFormat,TFormatCollection>.createFormatArray";
                }

                public TFrame[] invoke(Integer arg1) {
                    return createFormatArray(arg1);
                }
            }));
        }

        // Video streams periodically dispatch REMB messages.
        if (Global.equals(type, StreamType.Video)) {
            // Only video streams get a REMB item; doStart adds it to the scheduler when it is
            // present.
            _dispatchRembSI = new ScheduledItem(new IActionDelegate1<ScheduledItem>() {
                public String getId() {
                    return "fm.icelink.RtpTransport<TFrame,TBuffer,TBufferCollection,TFormat,TFormatCollection>.sendRemb";
                }

                public void invoke(ScheduledItem item) {
                    sendRemb(item);
                }
            }, 1000, 1000, ScheduledItem.getUnset(), ScheduledItem.getUnset());
        }
        // wait before starting to collect bandwidth stats
        _startCollectingBWStatsSI = new ScheduledItem(new IActionDelegate1<ScheduledItem>() {
            public String getId() {
                return "fm.icelink.RtpTransport<TFrame,TBuffer,TBufferCollection,TFormat,TFormatCollection>.startCollectingBWStats";
            }

            public void invoke(ScheduledItem item) {
                startCollectingBWStats(item);
            }
        }, __delayToStartCollectingBWData, __delayToStartCollectingBWData, ScheduledItem.getUnset(), ScheduledItem.getUnset());

        // and then in 10 seconds we calculate bw estimate
        _processBandwidthStatsSI = new ScheduledItem(new IActionDelegate1<ScheduledItem>() {
            public String getId() {
                return "fm.icelink.RtpTransport<TFrame,TBuffer,TBufferCollection,TFormat,TFormatCollection>.processBandwidthStats";
            }

            public void invoke(ScheduledItem item) {
                processBandwidthStats(item);
            }
        }, __durationOfBWDataCollection, __durationOfBWDataCollection, ScheduledItem.getUnset(), ScheduledItem.getUnset());

        // Stats processing starts suspended.
        _processBandwidthStatsSI.setSuspended(true);

    }

    /**
     * Shared by media packets and outgoing FEC packets, so FEC frames take numbers from the same
     * RTP sequence.
     */
    private int getNextRtpSequenceNumber(LongHolder mediaSeqNumber) {
        return incrementRtpSequenceNumber(mediaSeqNumber);
    }

    /**
     * Returns the current RTP number and advances both counters; the media number keeps growing
     * while the RTP number wraps, so a call returning 65535 is followed by one returning 0.
     */
    private int incrementRtpSequenceNumber(LongHolder mediaSeqNumber) {
        // Increment media sequence number.
        mediaSeqNumber.setValue(__currentMediaSequenceNumber++);

        // Increment and wrap RTP sequence number.
        int seqNumber = __currentRtpSequenceNumber++;
        if (__currentRtpSequenceNumber == 65536) {
            __currentRtpSequenceNumber = 0;
        }

        return seqNumber;
    }

    /**
     * Kept separate from the RTP counter and wraps the same way.
     */
    private int incrementFecSequenceNumber() {
        // Increment and wrap FEC sequence number.
        int seqNumber = __currentFecSequenceNumber++;
        if (__currentFecSequenceNumber == 65536) {
            __currentFecSequenceNumber = 0;
        }

        return seqNumber;
    }

    /**
     * A null config counts as disabled.
     */
    public boolean getFecEnabled() {
        RedFecConfig redFecConfig = getRedFecConfig();
        return redFecConfig != null && !redFecConfig.getDisabled();
    }

    public boolean getNackEnabled() {
        NackConfig nackConfig = getNackConfig();
        return nackConfig != null && !nackConfig.getDisableBuffering();
    }

    /**
     * Maps frame timestamps to RTP time relative to the first frame plus the random offset, modulo
     * 2^32. Example: first frame 1000, offset 70000 and frame 4000 give 73000.
     */
    private long getNextTimestamp(long timestamp) {
        if (__baseFrameTimestamp == -1) {
            __baseFrameTimestamp = timestamp;
        }
        return (timestamp - __baseFrameTimestamp + __startTimeOffset) % (1L << 32);
    }

    /**
     * Snapshot built on each call; the codec entry is null until a packet has been sent.
     */
    public MediaSenderStats getSenderStats() {
        MediaSenderStats stats = new MediaSenderStats();

        stats.setId(super.getId());
        stats.setTimestamp(DateExtensions.getUtcNow());
        stats.setSynchronizationSource(__currentLocalSynchronizationSource);
        stats.setCodec(getCodecStats(false));
        stats.setNackCount(getNacksSent().getValue());
        stats.setPliCount(getPlisSent().getValue());
        stats.setFirCount(getFirsSent().getValue());
        stats.setBytesSent(getOctetsSentRtp().getValue());
        stats.setPacketsSent(getPacketsSentRtp().getValue());
        stats.setRoundTripTime(getRoundTripTime());

        return stats;
    }

    /**
     * Jitter is truncated to an int, in the RTP clock units used by updateRtpReceiverStatistics.
     */
    public MediaReceiverStats getReceiverStats() {
        MediaReceiverStats stats = new MediaReceiverStats();

        stats.setId(super.getId());
        stats.setTimestamp(DateExtensions.getUtcNow());
        stats.setSynchronizationSource(__currentRemoteSynchronizationSource);
        stats.setCodec(getCodecStats(true));
        stats.setNackCount(getNacksReceived().getValue());
        stats.setPliCount(getPlisReceived().getValue());
        stats.setFirCount(getFirsReceived().getValue());
        stats.setBytesReceived(getOctetsReceivedRtp().getValue());
        stats.setPacketsReceived(getPacketsReceivedRtp().getValue());
        stats.setPacketsLost(getInboundPacketsLostRtp());
        stats.setPacketsDiscarded(getPacketsDiscarded().getValue());
        stats.setJitter((int)__receiveJitter);

        return stats;

    }

    /**
     * A report block is attached only once some RTP has been received. ReceiveOnly yields an RR
     * about the remote SSRC; Inactive yields null; any other direction yields an SR whose zero
     * fields validateSRControlFrame fills in later.
     */
    private ReportControlFrame getReport() {

        ReportControlFrame reportControlFrame = null;
        ReportBlock reportBlock = null;
        if (__maxReceivedPacketIndex > -1) {
            reportBlock = new ReportBlock();
        }

        if (Global.equals(getDirection(), StreamDirection.ReceiveOnly)) {
            if (_log.getIsVerboseEnabled()) {
                _log.verbose("Generating RTCP receiver report.");
            }
            if (reportBlock != null) {
                reportControlFrame = new RRControlFrame(__currentRemoteSynchronizationSource, reportBlock);
            }
            else {
                reportControlFrame = new RRControlFrame();
            }
        }
        else if (Global.equals(getDirection(), StreamDirection.Inactive)) {
            return reportControlFrame;
        }
        else {
            if (_log.getIsVerboseEnabled()) {
                _log.verbose("Generating RTCP sender report.");

            }
            if (reportBlock != null) {
                reportControlFrame = new SRControlFrame(__currentLocalSynchronizationSource, 0, 0, 0, 0, reportBlock);
            }
            else {
                reportControlFrame = new SRControlFrame();
            }
        }
        return reportControlFrame;
    }

    /**
     * Uses the current local SSRC, which may still be 0; validateSdesControlFrame restamps it when
     * the frame is sent.
     */
    private SdesControlFrame getSdes() {
        return new SdesControlFrame(new SdesChunk(__currentLocalSynchronizationSource, new SdesItem(SdesItemType.getCanonicalName(), super.getParameters().getCanonicalName())));
    }

    /**
     * Prefers the ICE transport's smoothed RTT when known; otherwise returns the report-based
     * value, which is -1 until a report with an LSR has arrived.
     */
    public int getRoundTripTime() {
        // Lower round trip time through ICE if possible.
        if (getSrtpTransport() != null) {
            IceTransport rtpIceTransport = getSrtpTransport().getRtpTransport();
            if (rtpIceTransport != null) {
                int smoothedRoundTripTime = rtpIceTransport.getSmoothedRoundTripTime();
                if (smoothedRoundTripTime > -1) {
                    return smoothedRoundTripTime;
                }
            }
        }
        return __roundTripTimeRR;
    }

    /**
     * Twice the RTT in ticks, so a 150 ms RTT gives a 300 ms window; without a positive RTT the
     * window is one second.
     */
    public int getKeyFrameDelayTicks() {
        if (getRoundTripTime() > 0) { // Always use RTT if possible.
            return 2 * getRoundTripTime() * Constants.getTicksPerMillisecond();
        }
        else { // Otherwise use 1s.
            return Constants.getTicksPerSecond();
        }
    }

    /**
     * The first packet fixes the send clock mapping used for sender report RTP timestamps.
     */
    private boolean updateRtpSenderStatistics(RtpPacket packet) {
        // Validate RTP packet.
        if (packet == null) {
            _log.error("Transport cannot process RTP. Malformed RTP packet in frame.");
            return false;
        }

        // Set initial frame clock ticks.
        if (__firstSendRtpTimestamp == -1) {
            // The first packet's RTP timestamp, wall-clock ticks and clock rate, for example 90000
            // Hz divided by ticks per second, let sender reports extrapolate RTP time; its payload
            // type must map to a known format.
            TFormat format = getFormat(packet.getPayloadType());
            __firstSendRtpTimestamp = packet.getTimestamp();
            __firstSendTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
            __sendRtpCyclesPerTick = ((double)format.getClockRate()) / Constants.getTicksPerSecond();
        }

        // Remember the payload type in use.
        __currentSendPayloadType = packet.getPayloadType();

        // Increment sent counters.
        int length = packet.getPayload().getLength();

        synchronized (__sentCountsLock) {
            getPacketsSentRtp().increment();
            getOctetsSentRtp().add(length);
        }

        // Every stamped packet may trigger the periodic report.
        sendReportIfNeeded();

        return true;
    }

    private void validateAppControlFrame(AppControlFrame appControlFrame) {
        appControlFrame.setSynchronizationSource(__currentLocalSynchronizationSource);
    }

    /**
     * Only an empty BYE gets the local SSRC; one built with sources keeps them.
     */
    private void validateByeControlFrame(ByeControlFrame byeControlFrame) {
        if (byeControlFrame.getSourceCount() == 0) {
            byeControlFrame.setSynchronizationSources(new long[]{__currentLocalSynchronizationSource});
        }
    }

    /**
     * Feedback concerns the remote stream, so the media source and every FIR entry carry the
     * remote SSRC while the sender field carries the local one.
     */
    private void validateFeedbackControlFrame(FeedbackControlFrame feedbackControlFrame) {
        feedbackControlFrame.setPacketSenderSynchronizationSource(__currentLocalSynchronizationSource);
        feedbackControlFrame.setMediaSourceSynchronizationSource(__currentRemoteSynchronizationSource);
        if (feedbackControlFrame instanceof FirControlFrame) {
            FirControlFrame firControlFrame = (FirControlFrame)feedbackControlFrame;
            for (FirEntry firEntry : firControlFrame.getEntries()) {
                firEntry.setSynchronizationSource(__currentRemoteSynchronizationSource);
            }
        }
    }

    private void validateRRControlFrame(RRControlFrame rrControlFrame) {
        rrControlFrame.setSynchronizationSource(__currentLocalSynchronizationSource);
        validateReportControlFrame(rrControlFrame);
    }

    /**
     * Every chunk is forced to the local SSRC, and any canonical-name item differing from the
     * parameters is replaced in place; other item types are left alone.
     */
    private void validateSdesControlFrame(SdesControlFrame sdesControlFrame) {
        if (sdesControlFrame.getChunks() != null) {
            for (SdesChunk sdesChunk : sdesControlFrame.getChunks()) {
                sdesChunk.setSynchronizationSource(__currentLocalSynchronizationSource);

                if (sdesChunk.getSourceDescriptionItems() != null) {
                    for (int index = 0; index < ArrayExtensions.getLength(sdesChunk.getSourceDescriptionItems()); index++) {
                        SdesItem sdesItem = sdesChunk.getSourceDescriptionItems()[index];

                        if (sdesItem.getType() == SdesItemType.getCanonicalName()) {
                            if (!Global.equals(sdesItem.getText(), super.getParameters().getCanonicalName())) {
                                sdesChunk.getSourceDescriptionItems()[index] = new SdesItem(SdesItemType.getCanonicalName(), super.getParameters().getCanonicalName());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each field is filled only when it is 0, so caller-provided values win. RTP time is
     * extrapolated from the first sent packet: with a 90000 Hz clock and 2 s elapsed it is 180000
     * plus the random offset; with nothing sent it stays 0.
     */
    private void validateSRControlFrame(SRControlFrame srControlFrame) {
        Date now = DateExtensions.getUtcNow();
        long packetsSent = getPacketsSentRtp().getValue();
        long octetsSent = getOctetsSentRtp().getValue();

        srControlFrame.setSynchronizationSource(__currentLocalSynchronizationSource);
        if (srControlFrame.getNtpTimestamp() == 0) {
            srControlFrame.setNtpTimestamp(NetworkTimeProtocol.dateTimeToNtp(now));
        }
        if (srControlFrame.getRtpTimestamp() == 0) {
            srControlFrame.setRtpTimestamp(packetsSent == 0 ? 0 : (long)((DateExtensions.getTicks(now) - __firstSendTicks) * __sendRtpCyclesPerTick) + __startTimeOffset);
        }
        if (srControlFrame.getPacketCount() == 0) {
            srControlFrame.setPacketCount(packetsSent);
        }
        if (srControlFrame.getOctetCount() == 0) {
            srControlFrame.setOctetCount(octetsSent);
        }

        validateReportControlFrame(srControlFrame);
    }

    /**
     * Report blocks are dropped while nothing has been received; otherwise each is stamped with
     * the remote SSRC and its zero fields are filled. Reading the interval snapshots also advances
     * them, so the interval counts go into the report being built now.
     */
    private void validateReportControlFrame(ReportControlFrame reportControlFrame) {
        if (ArrayExtensions.getLength(reportControlFrame.getReportBlocks()) > 0) {
            if (__maxReceivedPacketIndex == -1) {
                reportControlFrame.setReportBlock(null);
            }
            else {
                for (ReportBlock reportBlock : reportControlFrame.getReportBlocks()) {
                    reportBlock.setSynchronizationSource(__currentRemoteSynchronizationSource);

                    long lastSenderReportNtpTimestamp = 0;
                    long lastSenderReportTicks = 0;
                    long intervalPacketsExpected = 0;
                    long intervalPacketsReceived = 0;
                    long packetsLost = 0;
                    long extendedHighestSequenceNumber = 0;
                    long jitter = 0;

                    synchronized (__receiveCountsLock) {
                        lastSenderReportNtpTimestamp = __lastSenderReportNtpTimestamp;
                        lastSenderReportTicks = __lastSenderReportTicks;
                        // Expected is the span of received indices: indices 100 to 199 give 100
                        // expected, and 95 received means 5 lost.
                        long expectedPacketCount = __maxReceivedPacketIndex - __minReceivedPacketIndex + 1;
                        long receivedPacketCount = getPacketsReceivedRtp().getValue();
                        packetsLost = expectedPacketCount - receivedPacketCount;

                        extendedHighestSequenceNumber = __maxReceivedPacketIndex;

                        // Calculate interval based statistics.
                        intervalPacketsExpected = expectedPacketCount - __lastExpectedPacketCount;
                        __lastExpectedPacketCount = expectedPacketCount;

                        intervalPacketsReceived = receivedPacketCount - __lastReceivedPacketCount;
                        __lastReceivedPacketCount = receivedPacketCount;

                        jitter = (long)__receiveJitter;
                    }

                    int packetsLostInterval = (int)(intervalPacketsExpected - intervalPacketsReceived);

                    // Calculate fraction lost.
                    short ratio = 0;
                    // Nothing to report.
                    if (intervalPacketsExpected == 0 || packetsLostInterval <= 0) {
                        ratio = 0;
                    }
                    else {
                        // Fraction lost in 1/256 units: 5 lost of 100 expected gives 1280 / 100 =
                        // 12. A non-positive interval loss, as with duplicates, reports 0.
                        ratio = (short)((packetsLostInterval << 8) / intervalPacketsExpected);
                    }

                    // LSR is the middle 32 bits of the 64-bit NTP time, read as four bytes from
                    // offset 2 of its eight-byte form.
                    long middleNtpTimestamp = Binary.fromBytes32(Binary.toBytes64(lastSenderReportNtpTimestamp, false), 2, false);

                    long delaySinceLastSenderReport = 0;

                    // Return time elapsed since last sender report (SR) was received at the receiver.
                    if (lastSenderReportTicks > 0) {
                        // DLSR is in 1/65536 s, so 0.5 s since the SR arrived gives 32768; it
                        // stays 0 until an SR has been received.
                        delaySinceLastSenderReport = (long)((DateExtensions.getTicks(DateExtensions.getUtcNow()) - lastSenderReportTicks) * (65536.0 / Constants.getTicksPerSecond()));
                    }

                    if (reportBlock.getFractionLost() == 0) {
                        reportBlock.setFractionLost(ratio);
                    }
                    if (reportBlock.getCumulativeNumberOfPacketsLost() == 0) {
                        int packetsLostInt = (int)packetsLost;
                        reportBlock.setCumulativeNumberOfPacketsLost(packetsLostInt);
                        setInboundPacketsLostRtp(packetsLostInt);
                    }
                    if (reportBlock.getExtendedHighestSequenceNumberReceived() == 0) {
                        reportBlock.setExtendedHighestSequenceNumberReceived(extendedHighestSequenceNumber);
                    }
                    if (reportBlock.getInterarrivalJitter() == 0) {
                        reportBlock.setInterarrivalJitter(jitter);
                    }
                    if (reportBlock.getLastSenderReportTimestamp() == 0) {
                        reportBlock.setLastSenderReportTimestamp(middleNtpTimestamp);
                    }
                    if (reportBlock.getDelaySinceLastSenderReport() == 0) {
                        reportBlock.setDelaySinceLastSenderReport(delaySinceLastSenderReport);
                    }

                    // During a collection window the loss in this outgoing report feeds the
                    // downlink loss average.
                    synchronized (__lock) {
                        if (!__ignoreStats) {
                            updateLossBasedEstimatedAvailableBandwidth(reportBlock.getPercentLost(), false);

                        }
                    }

                }
            }
        }
    }

    /**
     * Called by doReceiveFrame for each inbound frame. The first packet sets the remote SSRC and
     * every baseline. Jitter follows the RTP interarrival estimator: transit is expected minus
     * actual RTP time, and the estimate moves 1/16 of the way toward each absolute transit change,
     * so 0 with a change of 160 becomes 10.
     */
    public void updateRtpReceiverStatistics(RtpPacket packet, long sequenceNumber, int clockRate) {
        synchronized (__receiveCountsLock) {
            long currentTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());

            if (__currentRemoteSynchronizationSource == 0) {
                __currentRemoteSynchronizationSource = packet.getSynchronizationSource();
                __minReceivedRtpTimestamp = packet.getTimestamp();
                __minReceivedTicks = currentTicks;
                __minReceivedPacketIndex = sequenceNumber;
                __maxReceivedPacketIndex = sequenceNumber;
                __receiveRtpCyclesPerTick = ((double)clockRate) / Constants.getTicksPerSecond();
            }
            __currentReceivePayloadType = packet.getPayloadType();

            __minReceivedRtpTimestamp = MathAssistant.min(packet.getTimestamp(), __minReceivedRtpTimestamp);
            __minReceivedTicks = MathAssistant.min(currentTicks, __minReceivedTicks);
            // Minimum and maximum indices bound the span used for expected counts; a reordered
            // packet older than the first one extends it downward.
            __minReceivedPacketIndex = MathAssistant.min(sequenceNumber, __minReceivedPacketIndex);
            __maxReceivedPacketIndex = MathAssistant.max(sequenceNumber, __maxReceivedPacketIndex);

            // Calculate interarrival jitter.
            long expectedTimestamp = (long)((currentTicks - __minReceivedTicks) * __receiveRtpCyclesPerTick) + __minReceivedRtpTimestamp;
            long transit = expectedTimestamp - packet.getTimestamp();
            long delta = transit - __lastReceiveTransit;
            __lastReceiveTransit = transit;
            if (delta < 0) {
                delta = -delta;
            }
            __receiveJitter += (1.0 / 16.0) * (delta - __receiveJitter);

            // Increment received counters.
            getOctetsReceivedRtp().add(packet.getBuffer().getLength());
            getPacketsReceivedRtp().increment();
        }

        sendReportIfNeeded();
    }

    private void updateRtcpSenderStatistics(MediaControlFrame controlFrame) {
        // Increment sent counters.
        getOctetsSentRtcp().add(controlFrame.getDataBuffer().getLength());
        getPacketsSentRtcp().increment();
    }

    /**
     * A null batch counts nothing.
     */
    private void updateRtcpReceiverStatistics(MediaControlFrame[] controlFrames) {
        if (controlFrames != null) {
            int length = 0;
            for (MediaControlFrame controlFrame : controlFrames) {
                length += controlFrame.getDataBuffer().getLength();
            }

            getOctetsReceivedRtcp().add(length);
            getPacketsReceivedRtcp().increment();
        }
    }

    /**
     * Shares the per-second report timestamp with the send side, so either side reaching the
     * interval restarts that window for both. The condition timestamp is not seeded here, so while
     * it is -1 the elapsed value is huge and the threshold check runs on the first NACK.
     */
    private void updateNackReceiverStatistics() {
        __nacksReceivedDuringInterval++;
        __nacksReceivedDuringNetworkConditionInterval++;
        getNacksReceived().increment();

        if (__lastNackReportTicks == -1) {
            __lastNackReportTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
        }

        long currentTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
        long reportElapsed = (currentTicks - __lastNackReportTicks) / Constants.getTicksPerMillisecond();
        if (reportElapsed > __nackReportingInterval) {
            _log.debug(StringExtensions.format("Received {0} generic NACKs in the last {1}ms.", IntegerExtensions.toString(__nacksReceivedDuringInterval), LongExtensions.toString(reportElapsed)));
            __nacksReceivedDuringInterval = 0;
            __lastNackReportTicks = currentTicks;
        }

        long conditionElapsed = (currentTicks - __lastNackNetworkConditionReportTicks) / Constants.getTicksPerMillisecond();
        if (conditionElapsed > __nackNetworkConditionReportingInterval) {
            if (__nacksReceivedDuringNetworkConditionInterval > __nacksReceivedDuringIntervalCriticalNetworkWarning) {
                _log.warn(StringExtensions.format("Critical network condition detected! NACKs sent exceeding critical threshold ({0}:{1}).", LongExtensions.toString(conditionElapsed), IntegerExtensions.toString(__nacksReceivedDuringIntervalCriticalNetworkWarning)));
            }
            else if (__nacksReceivedDuringNetworkConditionInterval > __nacksReceivedDuringIntervalPoorNetworkWarning) {
                _log.warn(StringExtensions.format("Poor network condition detected! Large numbers of NACKs being sent ({0}:{1}).", LongExtensions.toString(conditionElapsed), IntegerExtensions.toString(__nacksReceivedDuringIntervalCriticalNetworkWarning)));
            }
            __nacksReceivedDuringNetworkConditionInterval = 0;
            __lastNackNetworkConditionReportTicks = currentTicks;
        }
    }

    /**
     * Both timestamps are seeded on the first NACK sent, so both windows start from it.
     */
    private void updateNackSenderStatistics() {
        __nacksSentDuringInterval++;
        __nacksSentDuringNetworkConditionInterval++;
        getNacksSent().increment();

        if (__lastNackReportTicks == -1) {
            __lastNackReportTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
        }
        if (__lastNackNetworkConditionReportTicks == -1) {
            __lastNackNetworkConditionReportTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
        }

        long currentTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
        long reportElapsed = (currentTicks - __lastNackReportTicks) / Constants.getTicksPerMillisecond();
        long conditionElapsed = (currentTicks - __lastNackNetworkConditionReportTicks) / Constants.getTicksPerMillisecond();
        if (reportElapsed > __nackReportingInterval) {
            _log.debug(StringExtensions.format("Sent {0} generic NACKs in the last {1}ms.", IntegerExtensions.toString(__nacksSentDuringInterval), LongExtensions.toString(reportElapsed)));
            __nacksSentDuringInterval = 0;
            __lastNackReportTicks = currentTicks;
        }
        if (conditionElapsed > __nackNetworkConditionReportingInterval) {
            if (__nacksSentDuringNetworkConditionInterval > __nacksSentDuringIntervalCriticalNetworkWarning) {
                _log.warn(StringExtensions.format("Critical network condition detected! NACKs sent exceeding critical threshold ({0}ms {1}).", LongExtensions.toString(conditionElapsed), IntegerExtensions.toString(__nacksSentDuringIntervalCriticalNetworkWarning)));
            }
            else if (__nacksSentDuringNetworkConditionInterval > __nacksSentDuringIntervalPoorNetworkWarning) {
                _log.warn(StringExtensions.format("Poor network condition detected! Large numbers of NACKs being sent ({0}ms {1}).", LongExtensions.toString(conditionElapsed), IntegerExtensions.toString(__nacksSentDuringIntervalPoorNetworkWarning)));
            }
            __nacksSentDuringNetworkConditionInterval = 0;
            __lastNackNetworkConditionReportTicks = currentTicks;
        }
    }

    /**
     * With FEC active, each packet of the last buffer is wrapped in a RED header and fed to the
     * producer, and the RED copies are added to the frame as an extra buffer; if the producer
     * rejects a packet nothing is sent. After the send, every FEC packet the producer has ready
     * goes out as its own frame with the next RTP sequence number. Does nothing without an SRTP
     * transport.
     */
    private void processSendFec(TFrame frame) {
        SrtpTransport<TFrame, 
            TBuffer, TBufferCollection, TFormat, TFormatCollection> srtpTransport = getSrtpTransport();
        if (srtpTransport != null) {
            RtpPacket lastProcessedPacket = null;
            if (getRedFecActivated()) {
                // Create FEC producer if needed.
                if (_fecProducer == null) {
                    _fecProducer = new FecProducer(new FecContext());
                }

                // Create new buffer to hold red wrapped RTP packets.
                TBuffer originalBuffer = frame.getLastBuffer();
                // The clone keeps the original buffer's properties while its data buffers are
                // replaced by the RED versions.
                TBuffer fecBuffer = frame.getLastBuffer().clone();
                fecBuffer.setDataBuffers(new DataBuffer[ArrayExtensions.getLength(originalBuffer.getDataBuffers())]);

                // Process individual packets.
                for (int i = 0; i < ArrayExtensions.getLength(originalBuffer.getDataBuffers()); i++) {
                    // Process RTP header.
                    DataBuffer srtpPacketBuffer = originalBuffer.getDataBuffers()[i];
                    lastProcessedPacket = RtpPacket.wrap(srtpPacketBuffer);

                    // Wrap packet with RED header.
                    FecRedPacket fecRedPacket = _fecProducer.buildRedPacket(srtpPacketBuffer, srtpPacketBuffer.getLength() - lastProcessedPacket.getHeaderLength(), lastProcessedPacket.getHeaderLength(), getPayloadType(MediaFormat.getRedName()));
                    fecBuffer.getDataBuffers()[i] = fecRedPacket.getData();

                    // Add packet to FEC context.
                    if (!_fecProducer.addRtpPacketAndGenerateFec(srtpPacketBuffer, srtpPacketBuffer.getLength() - lastProcessedPacket.getHeaderLength(), lastProcessedPacket.getHeaderLength())) {
                        _log.warn("Could not add RTP packet to outbound FEC context.");
                        return;
                    }
                }

                // Add FEC buffer to frame and send media frame.
                fecBuffer.setFormat(getFormat(MediaFormat.getRedName()));
                frame.addBuffer(fecBuffer);
            }

            srtpTransport.sendFrame(frame);

            // If source is sending FEC packets and is activated, send FEC packets as well.
            while (getRedFecActivated() && _fecProducer != null && _fecProducer.getFecAvailable()) {
                LongHolder mediaSeqNumber = new LongHolder(0);

                int rtpSeqNumber = getNextRtpSequenceNumber(mediaSeqNumber);
                // The FEC packet's header length is taken from the last media packet processed
                // above.
                FecRedPacket redFecPacket = _fecProducer.getFecPacket(getPayloadType(MediaFormat.getRedName()), getPayloadType(MediaFormat.getUlpFecName()), rtpSeqNumber, lastProcessedPacket.getHeaderLength());

                // Set buffer properties.
                TFrame fecFrame = frame.clone();
                fecFrame.removeBuffers();
                TBuffer fecBuffer = frame.getLastBuffer().clone();
                fecBuffer.setFormat(getFormat(MediaFormat.getRedName()));
                fecBuffer.setDataBuffer(redFecPacket.getData().subset(0, redFecPacket.getLength()));
                fecBuffer.setSequenceNumber(mediaSeqNumber.getValue());
                fecFrame.addBuffer(fecBuffer);

                // Send FEC frame.
                srtpTransport.sendFrame(fecFrame);

                // Free the FEC packet data.
                fecBuffer.getDataBuffer().free();
            }
        }
    }

    // Utility
    public boolean resendRtpPacket(int sequenceNumber) {
        // Finds the stored frame for the 16-bit sequence number and, in its last packetized
        // buffer, the packet with that number. Returns true once the packet is found, even if ICE
        // was not in a state to send it; false if NACK is off, the frame is no longer stored or no
        // packet matches.
        if (getNackEnabled()) {
            TFrame storedFrame = getSendBuffer().read(sequenceNumber);
            if (storedFrame != null) {
                for (int index = ArrayExtensions.getLength(storedFrame.getBuffers()) - 1; index >= 0; index--) {
                    TBuffer buffer = storedFrame.getBuffers()[index];
                    if (buffer.getFormat().getIsPacketized()) {
                        for (DataBuffer srtpPacketBuffer : buffer.getDataBuffers()) {
                            RtpPacket srtpPacket = RtpPacket.wrap(srtpPacketBuffer);
                            if (srtpPacket.getSequenceNumber() == sequenceNumber) {
                                // Encrypted packets are sent directly over the ICE transport;
                                // others are passed through the SRTP transport again.
                                if (buffer.getFormat().getIsEncrypted()) {
                                    IceTransport rtpIceTransport = getSrtpTransport().getRtpTransport();
                                    // Sends only when ICE has left New and is neither Disconnected
                                    // nor Closed; the absolute send time is refreshed as on the
                                    // first send.
                                    if (rtpIceTransport != null && (!Global.equals(rtpIceTransport.getState(), IceTransportState.New) && !Global.equals(rtpIceTransport.getState(), IceTransportState.Disconnected) && !Global.equals(rtpIceTransport.getState(), IceTransportState.Closed))) {
                                        if (Global.equals(getAbsoluteSenderTimeDirection(), StreamDirection.SendOnly) || Global.equals(getAbsoluteSenderTimeDirection(), StreamDirection.SendReceive)) {
                                            srtpPacket.setAbsSendTime(getRtpHeaderExtensionRegistry());
                                        }
                                        // If sending over the wire.
                                        rtpIceTransport.send(srtpPacket.getBuffer());
                                    }
                                }
                                else {
                                    // Clone the frame.
                                    TFrame clonedStoredFrame = storedFrame.clone();

                                    // Set only the corresponding buffer in the cloned frame.
                                    if (ArrayExtensions.getLength(clonedStoredFrame.getBuffers()) > 1) {
                                        clonedStoredFrame.setBuffer(buffer.clone()); // clone the buffer so that we won't modify the initial one
                                    }

                                    if (ArrayExtensions.getLength(clonedStoredFrame.getBuffer().getDataBuffers()) > 1) {
                                        // Only set the corresponding buffer in frame.
                                        clonedStoredFrame.getBuffer().setDataBuffer(srtpPacketBuffer);
                                    }

                                    getSrtpTransport().sendFrame(clonedStoredFrame);
                                }
                                return true;
                            }
                        }
                        return false;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Opens a collection window: records scheduler time and current octet counts as baselines,
     * suspends itself, resumes the processing item and lets REMB and report-loss updates
     * accumulate.
     */
    void startCollectingBWStats(ScheduledItem scheduledItem) {
        synchronized (__lock) {
            __lastBWStatsCollectionStartTimestamp = Scheduler.getCurrentTime();
            if (_log.getIsVerboseEnabled()) {
                _log.verbose(StringExtensions.format("RTP Transport: Resuming bandwidth stats collection at {0}", LongExtensions.toString(__lastBWStatsCollectionStartTimestamp)));

            }
            _startCollectingBWStatsSI.setSuspended(true);

            // collect the number of byte sent and received now
            __octetsSentOnLastBWStatsCollectionStart = getOctetsSentRtp().getValue();
            __octetsReceivedOnLastBWStatsCollectionStart = getOctetsReceivedRtp().getValue();

            // Start the process bandwidth stats SI, so that the gathered stats get processed
            _processBandwidthStatsSI.setSuspended(false);
            __ignoreStats = false;

        }
    }

    /**
     * Closes the window: converts octet deltas to bits per second, so 1,250,000 octets over 10,000
     * ms gives 1,000,000 bps, seeds empty estimates from these measurements, adjusts them by
     * smoothed loss with updateBR, caps upstream by the smoothed REMB, stores them, clears window
     * state and resumes the start item. A negative interval or octet delta throws.
     */
    private void processBandwidthStats(ScheduledItem scheduledItem) {
        synchronized (__lock) {
            _processBandwidthStatsSI.setSuspended(true);

            //calculate elapsed time
            long now = Scheduler.getCurrentTime(); // in ms
            long elapsedTime = now - __lastBWStatsCollectionStartTimestamp;
            boolean endpointHasSentInfo = true;
            boolean endpointHasReceivedInfo = true;

            if (elapsedTime < 0) {
                throw new RuntimeException(new Exception(StringExtensions.format("RTP Transport: unexpected duration for bandwidth estimation. Current time: {0}, last estimate time: {1}, duration: {2}", LongExtensions.toString(now), LongExtensions.toString(__lastBWStatsCollectionStartTimestamp), LongExtensions.toString(elapsedTime))));
            }

            //calculate bits sent
            long bitsSent = (getOctetsSentRtp().getValue() - __octetsSentOnLastBWStatsCollectionStart) * 8;

            if (bitsSent > 0) {
                __actualLatestUpstreamBitRate = 1000 * bitsSent / elapsedTime;
            }
            else if (bitsSent < 0) {

                throw new RuntimeException(new Exception(StringExtensions.format("RTP Transport: unexpected number of bytes sent. Octets sent: {0}, last octets sent: {1}, bytesSent: {2}", getOctetsSentRtp().toString(), LongExtensions.toString(__octetsSentOnLastBWStatsCollectionStart), LongExtensions.toString(bitsSent))));

            }
            else {
                endpointHasSentInfo = false;
            }

            //calculate bits received
            long bitsReceived = (getOctetsReceivedRtp().getValue() - __octetsReceivedOnLastBWStatsCollectionStart) * 8;
            if (bitsReceived > 0) {
                __actualLatestDownstreamBitRate = 1000 * bitsReceived / elapsedTime;
            }
            else if (bitsReceived < 0) {
                throw new RuntimeException(new Exception(
                        StringExtensions.format("RTP Transport: unexpected number of bytes received. Octets received: {0}, last octets received: {1}, bytesRecv: {2}", getOctetsSentRtp().toString(), LongExtensions.toString(__octetsSentOnLastBWStatsCollectionStart), LongExtensions.toString(bitsSent))));


            }
            else {
                endpointHasReceivedInfo = false;
            }

            double packetLossToUse_Up = __smoothedUplinkPacketLoss < 0 ? 0.0 : __smoothedUplinkPacketLoss;
            double packetLossToUse_Down = __smoothedDownlinkPacketLoss < 0 ? 0.0 : __smoothedDownlinkPacketLoss;
            long downstreamBRToUse = __actualLatestDownstreamBitRate;
            long upstreamBRToUse = __actualLatestUpstreamBitRate;

            // Seed the estimates from the measured rates if none exist yet.
            if (getEstimatedUpstreamBitrate() <= 0 && endpointHasSentInfo) {
                setEstimatedUpstreamBitrate(upstreamBRToUse);
            }
            if (getEstimatedDownstreamBitrate() <= 0 && endpointHasReceivedInfo) {
                setEstimatedDownstreamBitrate(downstreamBRToUse);
            }

            if (endpointHasSentInfo) {
                upstreamBRToUse = updateBR(upstreamBRToUse, getEstimatedUpstreamBitrate(), packetLossToUse_Up);
            }

            if (endpointHasReceivedInfo) {
                downstreamBRToUse = updateBR(downstreamBRToUse, getEstimatedDownstreamBitrate(), packetLossToUse_Down);
            }

            // Cap the upstream estimate by the remote REMB value.
            if (__smoothedUplinkBandwidthFromRemoteRemb > 0) {
                // take the min between the value we had established and the value received
                upstreamBRToUse = (upstreamBRToUse <= 0 || __smoothedUplinkBandwidthFromRemoteRemb < upstreamBRToUse) ? __smoothedUplinkBandwidthFromRemoteRemb : upstreamBRToUse;
                endpointHasSentInfo = true;
            }

            logBitrateParameters(now, elapsedTime, packetLossToUse_Up, packetLossToUse_Down, endpointHasSentInfo, endpointHasReceivedInfo);

            // update the estimated values 
            if (endpointHasReceivedInfo) {
                setEstimatedDownstreamBitrate(downstreamBRToUse);
            }
            if (endpointHasSentInfo) {
                setEstimatedUpstreamBitrate(upstreamBRToUse);
            }

            // reset the local variables that hold tracking values since last stats update
            resetBWStats();

            // start waiting for stats to be populated
            _startCollectingBWStatsSI.setSuspended(false);
        }
    }

    private void logBitrateParameters(long currentTicks, long elapsedTicks, double packetLossUp, double packetLossDown, boolean endpointHasSentInfo, boolean endpointHasReceivedInfo) {
        String currentTicksStr = LongExtensions.toString(currentTicks);
        String elapsedTicksStr = LongExtensions.toString(elapsedTicks);
        String estimatedUpstreamBitrateStr = LongExtensions.toString(getEstimatedUpstreamBitrate());
        String actualLatestUpstreamBitRateStr = LongExtensions.toString(__actualLatestUpstreamBitRate);
        String estimatedDownstreamBitrateStr = LongExtensions.toString(getEstimatedDownstreamBitrate());
        String actualLatestDownstreamBitRateStr = LongExtensions.toString(__actualLatestDownstreamBitRate);
        String packetLossUpStr = DoubleExtensions.toString(packetLossUp);
        String packetLossDownStr = DoubleExtensions.toString(packetLossDown);
        if (_log.getIsVerboseEnabled()) {
            if (endpointHasSentInfo) {
                _log.verbose(StringExtensions.format("RTP Transport: Calculating upstream bitrate stats at {0}. Time interval: {1} ms, previous upstream bitrate estimate: {2} bps, actual upstream bitrate over the time interval: {3} bps, current packet loss ratio on upstream: {4}", currentTicksStr, elapsedTicksStr, estimatedUpstreamBitrateStr, actualLatestUpstreamBitRateStr, packetLossUpStr));
            }
            if (endpointHasReceivedInfo) {
                _log.verbose(StringExtensions.format("RTP Transport: Calculating downstream bitrate stats at {0}. Time interval: {1} ms, previous downstream bitrate estimate: {2} bps, actual downstream bitrate over the time interval: {3} bps, current packet loss ratio on downstream: {4}", currentTicksStr, elapsedTicksStr, estimatedDownstreamBitrateStr, actualLatestDownstreamBitRateStr, packetLossDownStr));
            }
        }
    }

    /**
     * Loss below 1% grows the old estimate by 5%, loss from 1% to 5% keeps it, and higher loss
     * scales the measured rate by 1 minus half the loss. Examples: old 1,000,000 with loss 0 gives
     * 1,050,000; measured 800,000 with loss 0.2 gives 720,000.
     */
    private long updateBR(long brToEstimate, long oldEstimatedBR, double packetLoss) {
        final double increasingBitrateThreshold = 0.01;
        final double steadyBitrateThreshold = 0.05;

        // update bandwidth estimation based on packet loss
        double estimatedBitrate = -1;
        if (packetLoss == 0) {
            packetLoss = 1e-6;
        }
        if (packetLoss < increasingBitrateThreshold) {
            estimatedBitrate = 1.05 * oldEstimatedBR; // increase it by 5%
        }
        else if (packetLoss >= increasingBitrateThreshold && packetLoss <= steadyBitrateThreshold) {
            estimatedBitrate = oldEstimatedBR; // keep it the same
        }
        else {
            estimatedBitrate = (1 - 0.5d * packetLoss) * brToEstimate; // decrease it due to lost packets
        }
        return (long)estimatedBitrate;
    }

    /**
     * The first sample in a window replaces the -1 marker; later samples are averaged with factor
     * 0.5, so 0.1 then 0.3 gives 0.2. Uplink values come from received report blocks, downlink
     * ones from outgoing reports.
     */
    private void updateLossBasedEstimatedAvailableBandwidth(double percentLost, boolean uplink) {
        //congestion control
        synchronized (__lock) {
            if (uplink) {
                __smoothedUplinkPacketLoss = __smoothedUplinkPacketLoss < 0 ? percentLost :
                        (__smoothedUplinkPacketLoss * (1 - __smoothingFactor)) + (percentLost * __smoothingFactor);
            }
            else {
                __smoothedDownlinkPacketLoss = __smoothedDownlinkPacketLoss < 0 ? percentLost :
                        (__smoothedDownlinkPacketLoss * (1 - __smoothingFactor)) + (percentLost * __smoothingFactor);
            }
        }
    }

    /**
     * Clears per-window state and sets __ignoreStats, so REMB and report losses are ignored until
     * the next window opens; the bitrate estimates themselves are kept.
     */
    private void resetBWStats() {
        // reset bandwidth tracking variables
        if (_log.getIsVerboseEnabled()) {
            _log.verbose(StringExtensions.format("RTP Transport: Pausing bandwidth stats collection at {0}", LongExtensions.toString(Scheduler.getCurrentTime())));
        }
        __smoothedDownlinkPacketLoss = -1;
        __actualLatestDownstreamBitRate = -1;

        __smoothedUplinkPacketLoss = -1;
        __actualLatestUpstreamBitRate = -1;

        __smoothedUplinkBandwidthFromRemoteRemb = -1;

        __ignoreStats = true;

    }

    /**
     * Runs on the scheduler for video streams and sends nothing until a downstream estimate
     * exists.
     */
    private void sendRemb(ScheduledItem scheduledItem) {
        long[] ssrc = super.getRemoteSynchronizationSources();
        long estimatedBR = getEstimatedDownstreamBitrate();

        if (estimatedBR > 0) {
            RembControlFrame rembCF = new RembControlFrame(estimatedBR, ssrc);
            if (_log.getIsVerboseEnabled()) {
                _log.verbose(StringExtensions.format("RTP Transport: Dispatching {0}", rembCF.toString()));

            }
            super.sendControlFrames(new MediaControlFrame[]{rembCF});
        }
    }

    StreamDirection getAbsoluteSenderTimeDirection() {
        return __absoluteSenderTimeDirection;
    }

    void setAbsoluteSenderTimeDirection(StreamDirection absoluteSenderTimeDirection) {
        __absoluteSenderTimeDirection = absoluteSenderTimeDirection;
    }

    private RtpHeaderExtensionRegistry _rtpHeaderExtensionRegistry;

    RtpHeaderExtensionRegistry getRtpHeaderExtensionRegistry() {
        return _rtpHeaderExtensionRegistry;
    }

    void setRtpHeaderExtensionRegistry(RtpHeaderExtensionRegistry value) {
        _rtpHeaderExtensionRegistry = value;
    }

    /**
     * The report comes first, then a BYE carrying the local SSRC and the given reason.
     */
    private void sendBye(String reason) {
        super.sendControlFrames(new MediaControlFrame[]{getReport(), new ByeControlFrame(__currentLocalSynchronizationSource, reason)});
    }

    /**
     * Average over the whole time since doStart, so 300 frames in 10 s gives 30; -1 before the
     * first frame or during the first second.
     */
    public int getAverageFrameRate() {
        if (__frameCount == 0) {
            return -1;
        }

        long elapsedTicks = DateExtensions.getTicks(DateExtensions.getUtcNow()) - __startTicks;

        // Must stream for at least one second.
        if (elapsedTicks < Constants.getTicksPerSecond()) {
            return -1;
        }

        return (int)((__frameCount * Constants.getTicksPerSecond()) / elapsedTicks);
    }

    public StreamDirection getDirection() {
        return __direction;
    }

    public void setDirection(StreamDirection direction) {
        __direction = direction;
    }

    /**
     * Null until a packet has been seen in the requested direction, or when its payload type no
     * longer maps to a format; audio formats add their channel count.
     */
    private CodecStats getCodecStats(boolean receiveStats) {
        int payloadType = receiveStats ? __currentReceivePayloadType : __currentSendPayloadType;
        if (payloadType == -1) {
            return null;
        }

        TFormat format = super.getFormat(payloadType);
        if (format == null) {
            return null;
        }

        CodecStats stats = new CodecStats();
        stats.setId(super.getId());
        stats.setTimestamp(DateExtensions.getUtcNow());
        stats.setName(format.getName());
        stats.setClockRate(format.getClockRate());
        stats.setParameters(format.getParameters());
        stats.setPayloadType(payloadType);

        if (Global.equals(getType(), StreamType.Audio)) {
            AudioFormat audioFormat = Global.tryCast(format, AudioFormat.class);
            if (audioFormat != null) {
                stats.setChannelCount(audioFormat.getChannelCount());
            }
        }

        return stats;

    }

}
