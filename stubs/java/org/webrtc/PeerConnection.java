// Stand-in for org.webrtc.PeerConnection (the WebRTC Android library is not available here): the
// offer/answer exchange, without any network. Everything runs on one thread per connection, which
// also calls the observers, in the order asked for.
//
// - addTrack/addStream: each local track gets a media section (a "transceiver"), reused for a
//   remote offer's section of the same kind if it has none yet.
// - createOffer writes an SDP (see SdpText) with one section per transceiver: it sends when it has
//   a local track; it receives unless OfferToReceiveAudio/Video is "false"; "true" adds a
//   receive-only section of that kind when there is none. createAnswer answers the remote offer
//   section by section: it sends a local track where the offer receives, and receives where the
//   offer sends (OfferToReceive* do not apply to answers).
// - setLocalDescription: onSetSuccess, then ICE gathering: GATHERING, one host candidate
//   (onIceCandidate; also written into the local description), COMPLETE.
// - setRemoteDescription: every section the remote sends in becomes a remote track (ids from its
//   a=msid line, stream "default" when it has none), grouped in remote streams: onAddTrack per new
//   track, onAddStream per new stream, onRemoveStream when a stream loses its last track; then
//   onSetSuccess.
// - Once both descriptions are set, ICE goes CHECKING then CONNECTED, and remote video tracks get
//   frames (size from a=imageattr, else 640x480) in a plain colour, 10 a second, until close.
// - close/dispose: signalling and ICE go CLOSED, no callback follows.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    /**
     * Unlike the real enum, this one has no HAVE_LOCAL_PRANSWER or HAVE_REMOTE_PRANSWER states.
     * The description setters below handle every type that is not OFFER as a final answer.
     */
    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_REMOTE_OFFER,
        CLOSED
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        final List<String> urls;
        final String username;
        final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        @Override
        public String toString() {
            return urls + " [" + username + "]";
        }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            private Builder(String url) {
                this.url = url;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(Collections.singletonList(url), username, password);
            }
        }
    }

    /**
     * Holds only the ICE server list, and nothing in this stub reads it. The real class carries
     * many more settings, such as the SDP semantics.
     */
    public static class RTCConfiguration {
        final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** A media section and what each side does in it. */
    private static final class Transceiver {
        final String kind;
        String mid;
        MediaStreamTrack sender;
        String senderStreamId;
        String localDirection;
        String remoteDirection;
        MediaStreamTrack remoteTrack;
        String remoteStreamId;
        RtpReceiver receiver;
        int remoteWidth;
        int remoteHeight;

        Transceiver(String kind) {
            this.kind = kind;
        }
    }

    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final int REMOTE_VIDEO_COLOR = 0xFF4B3F6B;
    private static final int REMOTE_FRAME_PERIOD_MS = 100;

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final WorkerThread thread;
    private final long sessionId = Math.abs(new Random().nextLong() % 1_000_000_000_000L);
    private final int candidatePort;

    private final List<Transceiver> transceivers = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private List<SdpText.Section> remoteOfferSections = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private int sdpVersion;
    private int nextMid;
    private boolean closed;
    private ScheduledFuture<?> remoteFrames;
    private Integer minBitrateBps;
    private Integer currentBitrateBps;
    private Integer maxBitrateBps;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        int n = COUNT.incrementAndGet();
        this.configuration = configuration;
        this.observer = observer;
        // Sets the fixed loopback port for the single host candidate: the third connection made
        // gets 50003, and ports repeat every 10000 connections. The real library gathers its
        // candidates from the network and from the configured ICE servers.
        this.candidatePort = 50000 + n % 10000;
        this.thread = new WorkerThread("PeerConnection-" + n);
    }

    // ---- local media ----

    public synchronized void addTrack(MediaStreamTrack track, List<String> streamIds) {
        // The real addTrack returns an RtpSender and throws when the track is null or the add
        // fails. This one returns nothing and silently ignores a null track, a track already added
        // or a closed connection.
        if (closed || track == null) {
            return;
        }
        for (Transceiver t : transceivers) {
            if (t.sender == track) {
                return;
            }
        }
        Transceiver target = null;
        for (Transceiver t : transceivers) {
            if (t.kind.equals(track.kind()) && t.sender == null && t.mid != null) {
                target = t;
                break;
            }
        }
        if (target == null) {
            target = new Transceiver(track.kind());
            transceivers.add(target);
        }
        target.sender = track;
        target.senderStreamId = streamIds != null && !streamIds.isEmpty() ? streamIds.get(0) : null;
        thread.post(() -> {
            if (!isClosed()) {
                observer.onRenegotiationNeeded();
            }
        });
    }

    public synchronized boolean addStream(MediaStream stream) {
        if (closed || stream == null) {
            return false;
        }
        List<String> ids = Collections.singletonList(stream.getId());
        for (AudioTrack track : stream.audioTracks) {
            addTrack(track, ids);
        }
        for (VideoTrack track : stream.videoTracks) {
            addTrack(track, ids);
        }
        return true;
    }

    // ---- offer / answer ----

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        thread.post(() -> {
            String sdp;
            synchronized (this) {
                if (closed) {
                    return;
                }
                sdp = writeOffer(constraints);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        thread.post(() -> {
            String sdp;
            synchronized (this) {
                if (closed) {
                    return;
                }
                sdp = signalingState == SignalingState.HAVE_REMOTE_OFFER ? writeAnswer() : null;
            }
            if (sdp == null) {
                sdpObserver.onCreateFailure("createAnswer needs a remote offer (state " + signalingState + ")");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        thread.post(() -> {
            String error = null;
            SignalingState oldState;
            SignalingState newState;
            synchronized (this) {
                if (closed) {
                    return;
                }
                oldState = signalingState;
                if (description == null || description.type == null || description.description == null) {
                    error = "no session description";
                } else if (description.type == SessionDescription.Type.OFFER
                        ? oldState != SignalingState.STABLE && oldState != SignalingState.HAVE_LOCAL_OFFER
                        : oldState != SignalingState.HAVE_REMOTE_OFFER) {
                    error = "cannot set a local " + description.type + " in state " + oldState;
                } else {
                    for (SdpText.Section section : SdpText.parse(description.description)) {
                        Transceiver t = byMid(section.mid);
                        if (t != null) {
                            t.localDirection = section.rejected ? SdpText.INACTIVE : section.direction;
                        }
                    }
                    localDescription = description;
                    signalingState = description.type == SessionDescription.Type.OFFER
                            ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
                }
                newState = signalingState;
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            if (newState != oldState) {
                observer.onSignalingChange(newState);
            }
            sdpObserver.onSetSuccess();
            gatherCandidates();
            connectWhenReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        thread.post(() -> {
            String error = null;
            SignalingState oldState;
            SignalingState newState;
            List<RtpReceiver> addedReceivers = new ArrayList<>();
            List<MediaStream> addedReceiverStreams = new ArrayList<>();
            List<MediaStream> addedStreams = new ArrayList<>();
            List<MediaStream> removedStreams = new ArrayList<>();
            synchronized (this) {
                if (closed) {
                    return;
                }
                oldState = signalingState;
                if (description == null || description.type == null || description.description == null) {
                    error = "no session description";
                } else if (description.type == SessionDescription.Type.OFFER
                        ? oldState != SignalingState.STABLE && oldState != SignalingState.HAVE_REMOTE_OFFER
                        : oldState != SignalingState.HAVE_LOCAL_OFFER) {
                    error = "cannot set a remote " + description.type + " in state " + oldState;
                } else {
                    boolean offer = description.type == SessionDescription.Type.OFFER;
                    List<SdpText.Section> sections = SdpText.parse(description.description);
                    for (int i = 0; i < sections.size(); i++) {
                        SdpText.Section section = sections.get(i);
                        Transceiver t = offer ? transceiverForRemoteOffer(section) : transceiverForAnswer(section, i);
                        if (t == null) {
                            continue;
                        }
                        t.remoteDirection = section.rejected ? SdpText.INACTIVE : section.direction;
                        boolean weReceive = offer || t.localDirection == null
                                || SdpText.SENDRECV.equals(t.localDirection) || SdpText.RECVONLY.equals(t.localDirection);
                        if (section.sends() && weReceive) {
                            receiveTrack(t, section, addedReceivers, addedReceiverStreams, addedStreams, removedStreams);
                        } else {
                            dropRemoteTrack(t, removedStreams);
                        }
                    }
                    if (offer) {
                        remoteOfferSections = sections;
                    }
                    remoteDescription = description;
                    signalingState = offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE;
                }
                newState = signalingState;
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            if (newState != oldState) {
                observer.onSignalingChange(newState);
            }
            for (MediaStream stream : removedStreams) {
                observer.onRemoveStream(stream);
            }
            for (int i = 0; i < addedReceivers.size(); i++) {
                observer.onAddTrack(addedReceivers.get(i), new MediaStream[] {addedReceiverStreams.get(i)});
            }
            for (MediaStream stream : addedStreams) {
                observer.onAddStream(stream);
            }
            sdpObserver.onSetSuccess();
            connectWhenReady();
        });
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /** Kept; there is no network to apply it to. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (closed || candidate == null) {
            return false;
        }
        remoteCandidates.add(candidate);
        return true;
    }

    /** Kept; there is no encoder to apply it to. */
    public synchronized boolean setBitrate(Integer min, Integer current, Integer max) {
        minBitrateBps = min;
        currentBitrateBps = current;
        maxBitrateBps = max;
        return !closed;
    }

    public void close() {
        thread.runAndWait(() -> {
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
                signalingState = SignalingState.CLOSED;
                iceConnectionState = IceConnectionState.CLOSED;
                if (remoteFrames != null) {
                    remoteFrames.cancel(false);
                    remoteFrames = null;
                }
            }
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
        });
    }

    public void dispose() {
        close();
        thread.shutdown();
    }

    // ---- on the connection's thread ----

    private synchronized boolean isClosed() {
        return closed;
    }

    private void gatherCandidates() {
        IceCandidate candidate;
        synchronized (this) {
            if (closed) {
                return;
            }
            iceGatheringState = IceGatheringState.GATHERING;
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        synchronized (this) {
            if (closed) {
                return;
            }
            List<SdpText.Section> sections = SdpText.parse(localDescription.description);
            // The only candidate is tied to the first section's mid with index 0, or to mid "0"
            // when the local description has no sections. Any other sections get none.
            String mid = sections.isEmpty() ? "0" : sections.get(0).mid;
            candidate = new IceCandidate(mid, 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + candidatePort + " typ host generation 0");
            localDescription = new SessionDescription(localDescription.type,
                    SdpText.withCandidates(localDescription.description, mid, 0,
                            Collections.singletonList(candidate.sdp)));
        }
        observer.onIceCandidate(candidate);
        synchronized (this) {
            if (closed) {
                return;
            }
            iceGatheringState = IceGatheringState.COMPLETE;
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void connectWhenReady() {
        synchronized (this) {
            if (closed || localDescription == null || remoteDescription == null
                    || iceConnectionState != IceConnectionState.NEW) {
                return;
            }
            iceConnectionState = IceConnectionState.CHECKING;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        synchronized (this) {
            if (closed) {
                return;
            }
            iceConnectionState = IceConnectionState.CONNECTED;
            remoteFrames = thread.every(REMOTE_FRAME_PERIOD_MS, this::sendRemoteFrames);
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    private void sendRemoteFrames() {
        List<VideoTrack> tracks = new ArrayList<>();
        List<int[]> sizes = new ArrayList<>();
        synchronized (this) {
            if (closed) {
                return;
            }
            for (Transceiver t : transceivers) {
                if (t.remoteTrack instanceof VideoTrack) {
                    tracks.add((VideoTrack) t.remoteTrack);
                    sizes.add(new int[] {t.remoteWidth > 0 ? t.remoteWidth : 640, t.remoteHeight > 0 ? t.remoteHeight : 480});
                }
            }
        }
        for (int i = 0; i < tracks.size(); i++) {
            VideoSource source = tracks.get(i).source();
            if (source != null) {
                source.deliver(new VideoFrame(sizes.get(i)[0], sizes.get(i)[1], REMOTE_VIDEO_COLOR));
            }
        }
    }

    // ---- SDP, called holding the lock ----

    private String writeOffer(MediaConstraints constraints) {
        Boolean receiveAudio = constraints != null ? constraints.findBoolean("OfferToReceiveAudio") : null;
        Boolean receiveVideo = constraints != null ? constraints.findBoolean("OfferToReceiveVideo") : null;
        addReceiveOnlyIfAsked(MediaStreamTrack.AUDIO_TRACK_KIND, receiveAudio);
        addReceiveOnlyIfAsked(MediaStreamTrack.VIDEO_TRACK_KIND, receiveVideo);
        List<SdpText.Section> sections = new ArrayList<>();
        for (Transceiver t : transceivers) {
            if (t.mid == null) {
                t.mid = newMid();
            }
            Boolean asked = MediaStreamTrack.AUDIO_TRACK_KIND.equals(t.kind) ? receiveAudio : receiveVideo;
            boolean receive = asked == null || asked;
            sections.add(localSection(t, SdpText.direction(t.sender != null, receive)));
        }
        return SdpText.write(sessionId, ++sdpVersion, sections);
    }

    private String writeAnswer() {
        List<SdpText.Section> sections = new ArrayList<>();
        for (SdpText.Section offered : remoteOfferSections) {
            Transceiver t = byMid(offered.mid);
            if (t == null) {
                continue;
            }
            SdpText.Section section = localSection(t,
                    SdpText.direction(t.sender != null && offered.receives(), offered.sends()));
            section.rejected = offered.rejected;
            sections.add(section);
        }
        return SdpText.write(sessionId, ++sdpVersion, sections);
    }

    private SdpText.Section localSection(Transceiver t, String direction) {
        SdpText.Section section = new SdpText.Section();
        section.kind = t.kind;
        section.mid = t.mid;
        section.direction = direction;
        if (t.sender != null) {
            section.streamId = t.senderStreamId;
            section.trackId = t.sender.id();
            if (t.sender instanceof VideoTrack && ((VideoTrack) t.sender).source() != null) {
                section.width = ((VideoTrack) t.sender).source().lastWidth();
                section.height = ((VideoTrack) t.sender).source().lastHeight();
            }
        }
        return section;
    }

    private void addReceiveOnlyIfAsked(String kind, Boolean asked) {
        if (asked == null || !asked) {
            return;
        }
        for (Transceiver t : transceivers) {
            if (t.kind.equals(kind)) {
                return;
            }
        }
        transceivers.add(new Transceiver(kind));
    }

    private String newMid() {
        while (byMid(String.valueOf(nextMid)) != null) {
            nextMid++;
        }
        return String.valueOf(nextMid++);
    }

    private Transceiver byMid(String mid) {
        if (mid == null) {
            return null;
        }
        for (Transceiver t : transceivers) {
            if (mid.equals(t.mid)) {
                return t;
            }
        }
        return null;
    }

    private Transceiver transceiverForRemoteOffer(SdpText.Section section) {
        Transceiver t = byMid(section.mid);
        if (t != null) {
            return t;
        }
        for (Transceiver candidate : transceivers) {
            if (candidate.mid == null && candidate.kind.equals(section.kind)) {
                candidate.mid = section.mid;
                return candidate;
            }
        }
        t = new Transceiver(section.kind);
        t.mid = section.mid;
        transceivers.add(t);
        return t;
    }

    private Transceiver transceiverForAnswer(SdpText.Section section, int index) {
        Transceiver t = byMid(section.mid);
        if (t != null) {
            return t;
        }
        int i = 0;
        for (Transceiver candidate : transceivers) {
            if (candidate.mid != null && i++ == index) {
                return candidate;
            }
        }
        return null;
    }

    private void receiveTrack(Transceiver t, SdpText.Section section, List<RtpReceiver> addedReceivers,
            List<MediaStream> addedReceiverStreams, List<MediaStream> addedStreams, List<MediaStream> removedStreams) {
        t.remoteWidth = section.width;
        t.remoteHeight = section.height;
        String trackId = section.trackId != null ? section.trackId : t.kind + "-" + t.mid;
        String streamId = section.streamId != null && !section.streamId.equals("-") ? section.streamId : "default";
        if (t.remoteTrack != null && t.remoteTrack.id().equals(trackId) && streamId.equals(t.remoteStreamId)) {
            return;
        }
        dropRemoteTrack(t, removedStreams);
        MediaStream stream = remoteStreams.get(streamId);
        if (stream == null) {
            stream = new MediaStream(streamId);
            remoteStreams.put(streamId, stream);
            addedStreams.add(stream);
        }
        if (MediaStreamTrack.VIDEO_TRACK_KIND.equals(t.kind)) {
            VideoTrack track = new VideoTrack(trackId, new VideoSource(false));
            stream.videoTracks.add(track);
            t.remoteTrack = track;
        } else {
            AudioTrack track = new AudioTrack(trackId, null);
            stream.audioTracks.add(track);
            t.remoteTrack = track;
        }
        t.remoteStreamId = streamId;
        t.receiver = new RtpReceiver(t.remoteTrack);
        addedReceivers.add(t.receiver);
        addedReceiverStreams.add(stream);
    }

    private void dropRemoteTrack(Transceiver t, List<MediaStream> removedStreams) {
        if (t.remoteTrack == null) {
            return;
        }
        MediaStream stream = remoteStreams.get(t.remoteStreamId);
        if (stream != null) {
            stream.audioTracks.remove(t.remoteTrack);
            stream.videoTracks.remove(t.remoteTrack);
            if (stream.audioTracks.isEmpty() && stream.videoTracks.isEmpty()) {
                remoteStreams.remove(t.remoteStreamId);
                removedStreams.add(stream);
            }
        }
        t.remoteTrack = null;
        t.remoteStreamId = null;
        t.receiver = null;
    }
}
