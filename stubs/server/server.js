// Stand-in for the product's servers (API server, signalling server, media server), for local runs and
// tests only. One HTTPS server answers the app API, the SDK's HTTP calls and socket.io signalling; its
// data comes from data/*.json, and every answer is computed from that data and the request.
// What the client expects is written down in ../shared/protocol.md (sections named below).
'use strict';
const fs = require('fs');
const path = require('path');
const https = require('https');
const crypto = require('crypto');
const zlib = require('zlib');
const { execFileSync } = require('child_process');
const express = require('express');
const multer = require('multer');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT || 443);
const SDK_HOST = 'trial.videochat.example';                // the host /destination hands out
const NAMES = [SDK_HOST, 'smilecall.example', 'localhost']; // names the certificate covers
const RUN = path.join(__dirname, 'run');
const DATA = path.join(__dirname, 'data');
const readData = (f) => JSON.parse(fs.readFileSync(path.join(DATA, f), 'utf8'));
const log = (...a) => console.log(new Date().toISOString().slice(11, 23), ...a);

// ---------------------------------------------------------------- certificate and trust store
// Made once (kept in run/ while it covers NAMES), so a JVM holding the trust store keeps trusting us.
function ensureCertificate() {
  fs.mkdirSync(RUN, { recursive: true });
  const key = path.join(RUN, 'key.pem'), cert = path.join(RUN, 'cert.pem'), jks = path.join(RUN, 'truststore.jks');
  const san = NAMES.map((n) => 'DNS:' + n).join(',') + ',IP:127.0.0.1';
  const covered = fs.existsSync(cert) && fs.existsSync(key) && fs.existsSync(jks) &&
    NAMES.every((n) => new crypto.X509Certificate(fs.readFileSync(cert)).checkHost(n));
  if (!covered) {
    execFileSync('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650', '-keyout', key,
      '-out', cert, '-subj', '/CN=' + SDK_HOST, '-addext', 'subjectAltName=' + san], { stdio: 'ignore' });
    const tmp = jks + '.tmp';
    fs.rmSync(tmp, { force: true });
    execFileSync('keytool', ['-importcert', '-noprompt', '-alias', 'stand-in', '-file', cert, '-keystore', tmp,
      '-storetype', 'JKS', '-storepass', 'changeit'], { stdio: 'ignore' });
    fs.renameSync(tmp, jks);
    log('made certificate for', NAMES.join(', '), 'and', jks);
  }
  return { key: fs.readFileSync(key), cert: fs.readFileSync(cert) };
}

// ---------------------------------------------------------------- icons: small solid-colour PNGs
const CRC = Array.from({ length: 256 }, (_, n) => { let c = n; for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1; return c >>> 0; });
const crc32 = (b) => { let c = 0xffffffff; for (const x of b) c = CRC[(c ^ x) & 0xff] ^ (c >>> 8); return (c ^ 0xffffffff) >>> 0; };
function solidPng(hex, size = 48) {
  const rgb = [1, 3, 5].map((i) => parseInt(hex.slice(i, i + 2), 16));
  const chunk = (type, body) => {
    const len = Buffer.alloc(4); len.writeUInt32BE(body.length);
    const tb = Buffer.concat([Buffer.from(type), body]), crc = Buffer.alloc(4); crc.writeUInt32BE(crc32(tb));
    return Buffer.concat([len, tb, crc]);
  };
  const ihdr = Buffer.alloc(13); ihdr.writeUInt32BE(size, 0); ihdr.writeUInt32BE(size, 4); ihdr[8] = 8; ihdr[9] = 2;
  const row = Buffer.concat([Buffer.from([0]), Buffer.from(Array(size).fill(rgb).flat())]);
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

// ---------------------------------------------------------------- data and state
const app_ = readData('devices.json');          // services, devices (app API)
const companiesData = readData('companies.json');
const tickets = readData('tickets.json').tickets;
const axols = readData('axol.json').values;
const locales = { ja: readData('locale/ja.json'), en: readData('locale/en.json') };
const icons = Object.fromEntries(Object.entries(app_.services).map(([cd, s]) => [cd, solidPng(s.color)]));
const company = (cid) => companiesData.companies[cid] && { ...companiesData.defaults, ...companiesData.companies[cid] };

const loadRun = (f, dflt) => { try { return JSON.parse(fs.readFileSync(path.join(RUN, f), 'utf8')); } catch { return dflt; } };
const saveRun = (f, v) => fs.writeFileSync(path.join(RUN, f), JSON.stringify(v, null, 1));
const tokens = loadRun('tokens.json', {});       // device_id -> [api_token, ...] (kept across restarts)
const ratings = loadRun('ratings.json', []);
const socketsDeleted = [];

// ---------------------------------------------------------------- HTTP
const web = express();
const form = multer().none(); // multipart/form-data, fields only
web.use((req, res, next) => { log('HTTP', req.method, req.hostname + req.originalUrl); next(); });
web.use(express.urlencoded({ extended: false }));

const tokenOk = (b) => !!b.device_id && (tokens[b.device_id] || []).includes(b.api_token);

// App API (app/ui/setting/SettingFragment.java, app/ui/call/CallActivity.java): answers in the body's
// "status", HTTP code always 200.
web.post('/api/app/smilecall/login', form, (req, res) => {
  const b = req.body || {};
  if (!b.device_id || !b.password) return res.json({ status: 400 });
  const dev = app_.devices[b.device_id];
  if (!dev || dev.password !== b.password) return res.json({ status: 200, data: { authenticated: false } });
  const token = crypto.randomBytes(20).toString('hex');
  tokens[b.device_id] = [...(tokens[b.device_id] || []), token].slice(-20);
  saveRun('tokens.json', tokens);
  log('login', b.device_id, 'app', b.app_version, b.device_type);
  res.json({ status: 200, data: { authenticated: true, api_token: token } });
});

// The service list for MainFragment (missing in the app; named beside the others).
web.post('/api/app/smilecall/service/list', form, (req, res) => {
  const b = req.body || {};
  if (!tokenOk(b)) return res.json({ status: 401 });
  const services = app_.devices[b.device_id].services.map((cd) => ({
    service_cd: cd, service_name: app_.services[cd].service_name, cid: app_.services[cd].cid,
    icon_url: `https://${req.headers.host}/icons/${cd}.png`,
  }));
  res.json({ status: 200, data: { services } });
});

web.post('/api/app/smilecall/service/evalute', form, (req, res) => {
  const b = req.body || {};
  if (!tokenOk(b)) return res.json({ status: 401 });
  const value = Number(b.rating_value);
  if (!app_.services[b.service_cd] || !Number.isInteger(value) || value < 0 || value > 5) return res.json({ status: 400 });
  const r = { socket_id: b.socket_id || '', device_id: b.device_id, rating_item_id: b.rating_item_id,
    service_cd: b.service_cd, rating_value: value, at: new Date().toISOString() };
  ratings.push(r);
  saveRun('ratings.json', ratings);
  res.json({ status: 200 });
});

web.get('/icons/:file', (req, res) => {
  const png = icons[req.params.file.replace(/\.png$/, '')];
  png ? res.type('png').send(png) : res.sendStatus(404);
});

// SDK HTTP (protocol.md §6).
web.get('/destination', (req, res) => {
  if (!company(req.query.cid)) return res.status(404).json({ error: 'unknown cid' });
  res.json({ server: [PORT === 443 ? SDK_HOST : `${SDK_HOST}:${PORT}`] });
});
web.get('/company/:cid/config', (req, res) => {
  const c = company(req.params.cid);
  if (!c) return res.status(404).json({ error: 'unknown cid' });
  const { features, ...config } = c;
  res.json(config);
});
web.get('/api/v1/tickets/:ticket', (req, res) => {
  const t = tickets[req.params.ticket];
  t ? res.json({ options: t.options }) : res.status(404).json({ error: 'unknown ticket' });
});
web.post('/oem/aol/decrypt', form, (req, res) => {
  const params = axols[(req.body || {}).axol];
  params ? res.json(params) : res.status(400).json({ error: 'invalid axol' });
});
web.get('/js/locale/:file', (req, res) => {
  const strings = locales[req.params.file.replace(/\.json$/, '')];
  strings ? res.json(strings) : res.sendStatus(404);
});
web.delete('/api/v1/sockets/:kind/:socketId', (req, res) => {
  if (!['room', 's2s'].includes(req.params.kind)) return res.sendStatus(404);
  socketsDeleted.push({ kind: req.params.kind, socketId: req.params.socketId, at: new Date().toISOString() });
  const c = [...clients.values()].find((x) => x.socket.id === req.params.socketId);
  if (c) forget(c); // the socket's record is gone; its peer is told as on a disconnect
  const m = roomMembers.get(req.params.socketId);
  if (m) leaveRoom(m); // the room is told as on a disconnect; the socket may join again
  res.json({});
});

// For tests and start.sh: what the stand-in has seen, and which folder it runs from.
web.get('/debug/info', (req, res) => res.json({ dir: __dirname, pid: process.pid, port: PORT }));
web.get('/debug/ratings', (req, res) => res.json(ratings));
web.get('/debug/sockets-deleted', (req, res) => res.json(socketsDeleted));
web.get('/debug/clients', (req, res) => res.json([...clients.values()].map((c) => ({
  socketId: c.socket.id, name: c.name, companyId: c.companyId, isAgent: c.isAgent, waiting: c.waiting,
  target: c.target, peer: c.pair ? other(c).name : null, accepted: c.pair ? c.pair.accepted : null,
}))));
web.get('/debug/rooms', (req, res) => res.json([...rooms.values()].map((r) => ({
  room: r.key, owner: r.owner ? r.owner.name : null, playing: r.play ? r.play.notice._uri : null,
  members: r.members.map((m) => ({ ...participant(m), socketId: roomSocketId(m.socket), admitted: m.admitted, tracks: m.tracks, sharing: !!m.screen })),
}))));

// ---------------------------------------------------------------- SDP (the media server's part)
// The client's WebRTC stand-in (stubs/java/org/webrtc/SdpText.java) writes plain SDP: one "m=<kind> …"
// line per media section, a direction line (a=sendonly|recvonly|sendrecv|inactive), "a=msid:<stream>
// <track>" for each track it sends and "a=imageattr:<pt> send [x=W,y=H]" for the video size it sends.
// tracksOf() reads the sending tracks from an offer; answerSdp() answers an offer the way a media server
// does: each section's direction flipped, and the given tracks ({kind: {stream, track, width, height}})
// named where the offer wants to receive. Nothing else of the offer matters here.
function sections(sdp) {
  const out = [{ lines: [] }];
  for (const line of String(sdp || '').split(/\r?\n/).filter(Boolean)) {
    if (line.startsWith('m=')) out.push({ kind: line.slice(2).split(' ')[0], lines: [] });
    out[out.length - 1].lines.push(line);
  }
  return out;
}
const directionOf = (s) => (s.lines.find((l) => /^a=(sendonly|recvonly|sendrecv|inactive)$/.test(l)) || 'a=sendrecv').slice(2);
function tracksOf(sdp) {
  const tracks = {};
  for (const s of sections(sdp).slice(1)) {
    const msid = s.lines.find((l) => l.startsWith('a=msid:'));
    if (msid && ['sendonly', 'sendrecv'].includes(directionOf(s))) {
      const [stream, track] = msid.slice(7).split(' ');
      const size = (s.lines.find((l) => /^a=imageattr:\S+ send \[x=\d+,y=\d+\]/.test(l)) || '').match(/x=(\d+),y=(\d+)/);
      tracks[s.kind] = { stream, track: track || stream + '-' + s.kind, width: size ? +size[1] : 0, height: size ? +size[2] : 0 };
    }
  }
  return tracks;
}
function answerSdp(offer, tracks) {
  const [, ...media] = sections(offer);
  const streams = [...new Set(Object.values(tracks).map((t) => t.stream))];
  const out = ['v=0', `o=- ${Date.now()} 1 IN IP4 127.0.0.1`, 's=stand-in media server', 't=0 0',
    ...sections(offer)[0].lines.filter((l) => l.startsWith('a=group:'))];
  if (streams.length) out.push('a=msid-semantic: WMS ' + streams.join(' '));
  for (const s of media) {
    const dir = directionOf(s), t = tracks[s.kind];
    const send = !!t && (dir === 'recvonly' || dir === 'sendrecv');
    const recv = dir === 'sendonly' || dir === 'sendrecv';
    out.push(...s.lines.filter((l) => !/^a=(sendonly|recvonly|sendrecv|inactive|msid:|imageattr:|ssrc|candidate|end-of-candidates|setup:)/.test(l)));
    if (s.lines.some((l) => l.startsWith('a=setup:'))) out.push('a=setup:active');
    out.push('a=' + (send && recv ? 'sendrecv' : send ? 'sendonly' : recv ? 'recvonly' : 'inactive'));
    if (send) out.push(`a=msid:${t.stream} ${t.track}`);
    if (send && t.width) out.push(`a=imageattr:${s.lines[0].split(' ')[3]} send [x=${t.width},y=${t.height}]`);
  }
  return out.join('\r\n') + '\r\n';
}

// ---------------------------------------------------------------- signalling: one-to-one (namespace "/")
// clients: socket id -> { socket, name, companyId, isAgent, wifi, options, waiting, target, pair }
// pair: { caller, callee, accepted, offered, play, share } shared by both clients of a call.
const clients = new Map();
const byName = new Map(); // name -> client (the latest registration of that name)
const other = (c) => (c.pair.caller === c ? c.pair.callee : c.pair.caller);
const send = (c, event, data = {}) => c && c.socket.emit(event, data);
const truthy = (v) => v === true || v === 1 || v === '1' || v === 'true';
const free = (c) => c && c.name && c.waiting && !c.pair && c.socket.connected;

// Where a relayed event goes: the client named by _to, else the paired peer; never the sender.
function targetOf(c, data) {
  const named = data && data._to ? byName.get(String(data._to)) : null;
  const t = named || (c.pair ? other(c) : null);
  return t && t !== c ? t : null;
}
function relay(c, event, data) {
  const t = targetOf(c, data);
  if (t) send(t, event, data); else log('  (no one to relay', event, 'to)');
}

function startPair(caller, callee) {
  const pair = { caller, callee, accepted: false, offered: false, play: null, share: null };
  caller.pair = callee.pair = pair;
  caller.waiting = callee.waiting = false;
  log('pair', caller.name, '(caller) ->', callee.name, '(callee)');
  send(caller, 'message:sessionStatus', { _session_status: 1, _name: callee.name, _isNetworkWiFi: callee.wifi });
  send(callee, 'message:sessionStatus', { _calleeFlag: 1, _name: caller.name, _isNetworkWiFi: caller.wifi });
}
// Ends c's pairing; the peer is told with `event` (none when null) and waits again.
function endPair(c, event) {
  if (!c.pair) return;
  const p = other(c);
  c.pair = p.pair = null;
  p.waiting = true;
  if (event) send(p, event, {});
  log('unpair', c.name, '/', p.name, event ? `(${p.name} gets ${event})` : '');
}
// A ringing caller that leaves cancels the call (message:callCancel); otherwise the peer gets message:stop.
const leaveEvent = (c) => (c.pair && !c.pair.accepted && c.pair.caller === c ? 'message:callCancel' : 'message:stop');
function forget(c) {
  endPair(c, leaveEvent(c));
  clients.delete(c.socket.id);
  if (byName.get(c.name) === c) byName.delete(c.name);
  c.waiting = false;
}

// message:sessionStatus (protocol.md §2). Who calls, where the client's code leaves it open:
// - c names a peer P: P registered, waiting, free, and waiting for c or for anyone -> c calls P (the later
//   one calls the earlier one); P in a call -> c gets _call_status:1; else _session_status:0 and c waits.
// - c names no peer, with discovery or discoveryAll: the longest-registered free waiting agent of c's
//   companyId -> c calls it; none -> _session_status:0 (the client asks again after 5 s).
// - c names no peer, no discovery: if a free waiting client named c, that one is told to call c now
//   (it knows c's name; c may not know its caller); else _session_status:0 and c waits to be called.
function onSessionStatus(c, data) {
  if (c.pair) return;
  c.waiting = true;
  c.target = data && data._name ? String(data._name) : '';
  const discovery = truthy(c.options._isDiscovery) || truthy(c.options._isDiscoveryAll);
  if (c.target) {
    const p = byName.get(c.target);
    if (p && p !== c && p.pair) {
      c.waiting = false;
      return send(c, 'message:sessionStatus', { _session_status: 1, _call_status: 1, _name: p.name });
    }
    if (free(p) && p !== c && (!p.target || p.target === c.name)) return startPair(c, p);
  } else if (discovery) {
    const agent = [...clients.values()].find((p) => p !== c && free(p) && p.isAgent && p.companyId === c.companyId && !p.target);
    if (agent) return startPair(c, agent);
  } else {
    const caller = [...clients.values()].find((p) => p !== c && free(p) && p.target === c.name);
    if (caller) return startPair(caller, c);
  }
  send(c, 'message:sessionStatus', { _session_status: 0 });
}

// The one video track the stand-in media server "plays" (video:play, room:videoPlay).
const playTracks = (n = crypto.randomBytes(3).toString('hex')) =>
  ({ video: { stream: 'play-' + n, track: 'play-' + n + '-video', width: 640, height: 360 } });

// Events handled here; every other event in RELAYED (or with a RELAYED_PREFIX) is relayed as it is.
const RELAYED = new Set(['message:callerMediaStatus', 'message:calleeMediaStatus', 'message:mediaStatus',
  'message:callCancel', 'message:pointVideo', 'message:lockScreen', 'message:gridLine',
  'message:sdpAnswer', 'message:desktopSharingSdpAnswer', 'message:desktopSharingStop',
  'ch:text', 'file:send', 'cd:chatdel']);
const RELAYED_PREFIXES = ['wb:', 'google:', 'capture:', 'fps:'];
const handlers = {
  'message:register'(c, d, ack) {
    Object.assign(c, { name: String(d._name || ''), companyId: String(d._companyId ?? ''), isAgent: truthy(d._isAgent),
      wifi: Number(d._isNetworkWiFi) === 1 ? 1 : 0, os: d._os, requestParams: d._requestParams });
    if (c.name) byName.set(c.name, c);
    ack && ack(null, { socketId: c.socket.id });
  },
  'message:serviceOption'(c, d, ack) {
    c.options = d || {};
    const f = (company(c.companyId) || companiesData.defaults).features || {};
    ack && ack(null, { isScreenCapture: f.screenCapture !== false, isScreenSharing: f.screenSharing !== false });
  },
  'message:sessionStatus': (c, d) => onSessionStatus(c, d),
  'message:acceptCall'(c, d, ack) {
    if (c.pair) c.pair.accepted = true;
    relay(c, 'message:acceptCall', d);
    ack && ack(null, {});
  },
  'message:error'(c, d) { // _code USER1: the callee rejected; the pairing ends, the callee waits again
    relay(c, 'message:error', d);
    if (d && d._code === 'USER1' && c.pair) { const p = other(c); endPair(c, null); c.waiting = true; p.waiting = false; }
  },
  'message:stop'(c, d, ack) {
    endPair(c, leaveEvent(c));
    c.waiting = true;
    ack && ack(null, {});
  },
  // Relay SDP path (protocol.md §2 step 4): the caller's offer reaches the callee as message:sdpOffer,
  // once per pairing; the callee's message:sdpAnswer is relayed to the caller (RELAYED).
  'message:call'(c, d) {
    if (!c.pair || c.pair.offered) return log('  (duplicate or unpaired message:call ignored)');
    c.pair.offered = true;
    send(other(c), 'message:sdpOffer', { _sdp: d._sdp, _from: d._from, _to: d._to });
  },
  'message:call_response': () => log('  (call_response ignored: relay path)'),
  'report:error': () => {},
  // Play (protocol.md §3): the stand-in media server "plays" _uri as one video track of its own to both
  // parties: video:notice, each party's receive-only offer in video:receive -> video:receivesdp.
  'video:play'(c, d) {
    const holder = c.pair || c;
    holder.play = { uri: d._uri, tracks: playTracks() };
    for (const v of c.pair ? [c, other(c)] : [c]) send(v, 'video:notice', { _uri: d._uri, _from: d._from });
  },
  'video:receive'(c, d) {
    const play = (c.pair || c).play;
    if (!play) return log('  (no video playing)');
    send(c, 'video:receivesdp', { _sdp: answerSdp(d._sdp, play.tracks) });
  },
  'video:stop'(c) {
    const holder = c.pair || c;
    holder.play = null;
    for (const v of c.pair ? [c, other(c)] : [c]) send(v, 'video:stop', {});
  },
  // Desktop sharing (protocol.md §3). The receiver's own ssdirect flag says which way it answers:
  // direct: it gets the sender's offer (message:desktopSharingSdpOffer) and its answer is relayed back;
  // else: the media server answers the sender's offer (message:desktopSharingSignaling), tells the
  // receiver (message:desktopSharing), and answers the receiver's receive-only offer
  // (message:desktopSharingResponse) with the sender's screen tracks.
  'message:desktopSharing'(c, d) {
    const r = targetOf(c, d);
    if (!r) return log('  (no one to share with)');
    (c.pair || c).share = { from: c, tracks: tracksOf(d._sdp) };
    if (truthy(r.options._isScreenSharingDirectAccess)) {
      send(r, 'message:desktopSharingSdpOffer', { _sdp: d._sdp, _from: d._from, _name: d._name });
    } else {
      send(c, 'message:desktopSharingSignaling', { _sdp: answerSdp(d._sdp, {}) });
      send(r, 'message:desktopSharing', { _name: d._name, _from: d._from, _to: d._to });
    }
  },
  'message:desktopSharingResponse'(c, d) {
    const share = (c.pair || c).share;
    if (!share) return log('  (nothing shared)');
    send(c, 'message:desktopSharingSignaling', { _sdp: answerSdp(d._sdp, share.tracks), _name: share.from.name });
  },
  'capture:result'(c, d) { // the captured party is told that its picture was taken
    relay(c, 'capture:result', d);
    send(c, 'capture:notice', { _from: d._from });
  },
};

function onConnection(socket) {
  const c = { socket, name: '', companyId: '', isAgent: false, wifi: 0, options: {}, waiting: false, target: '', pair: null };
  clients.set(socket.id, c);
  log('connect', socket.id, JSON.stringify(socket.handshake.query));
  socket.onAny((event, ...args) => {
    const ack = typeof args[args.length - 1] === 'function' ? args.pop() : null;
    const data = args[0] && typeof args[0] === 'object' ? args[0] : {};
    log('<-', event, 'from', c.name || data._name || socket.id);
    if (!clients.has(socket.id)) return; // forgotten through DELETE /api/v1/sockets
    if (handlers[event]) handlers[event](c, data, ack);
    else if (RELAYED.has(event) || RELAYED_PREFIXES.some((p) => event.startsWith(p))) relay(c, event, data);
    else log('  (unhandled', event + ')');
    ack && ack(null, {}); // every ack is error-first; socket.io sends only the first answer of an ack
  });
  socket.on('disconnect', (reason) => {
    log('disconnect', c.name || socket.id, reason);
    if (clients.get(socket.id) === c) forget(c);
  });
}

// ---------------------------------------------------------------- signalling: rooms (namespace "/room")
// protocol.md §4 (fw/service/video/room/*). The stand-in is the room's media server: each member's
// send-only offer (room:joinRoom) is answered receive-only and its tracks are kept; each receive-only
// offer (room:receiveVideoFrom, video:receive, room:desktopSharingReceiveFrom) is answered with the
// tracks of its source. No candidates are sent: the client's offers and answers carry them in the SDP
// and its candidate listeners (room:iceCandidate, room:videoIceCandidate,
// room:desktopSharingIceCandidate) only buffer what comes. Where the client's code leaves it open:
// - Owner: the first agent to join. RoomUser needs an owner in its list (owner() throws), so a member
//   of a room without one is acked and then hears nothing until an agent joins; then all waiting
//   members get room:existingParticipants. Room events go only to members that have had it.
// - Owner leaving: the longest-present remaining agent takes over: room:ownerChanged {new}, then
//   room:participantLeft {old}, which RoomUser and RoomAgent then treat as anyone's leaving. With no
//   agent left only room:participantLeft {old} is sent: it ends every call (Termination). An agent
//   joining a room without owner becomes its owner (room:ownerChanged to members still there).
// - room:blindStart/Stop, room:videoNotice and video:stop reach every member, the sender too;
//   room:desktopSharingNotify and room:desktopSharingStop every member but the sharer.
// - room:videoNotice._name (whose camera the play mutes with _isVoiceMuted): room:videoPlay's _name
//   (the chat command's second word), else the player's own name.
// - A joinRoom from a socket already in a room, or with a name already in the room, first removes the
//   older member as if it had left (the client reuses its socket for the next call).
// - Other events (chat, whiteboard, capture, media status: RELAYED) go to the member named by _to,
//   else to every other member.
// rooms: "<companyId>/<roomName>" -> { key, members (join order), owner, play: { notice, tracks } }
// member: { socket, name, role, mediaStatus, offer, tracks, screen (shared screen's tracks), room, admitted }
const rooms = new Map();
// The socket id handed out (ack of room:joinRoom) is socket.io's id without its "/room#" (EIO3 clients):
// the client puts it in a URL path (DELETE /api/v1/sockets/room/{socketId}), where "#" would end the path.
const roomMembers = new Map(); // that socket id -> member
const roomSocketId = (socket) => socket.id.slice(socket.id.indexOf('#') + 1);
const participant = (m) => ({ name: m.name, role: m.role, isOwner: m.room.owner === m, mediaStatus: m.mediaStatus });
const toRoom = (room, event, data, except) => room.members.forEach((m) => m !== except && m.admitted && send(m, event, data));
const memberNamed = (room, name) => room && room.members.find((m) => m.name === String(name ?? ''));

// Sends room:existingParticipants to the members not yet told (when the room has an owner), and
// room:newParticipantArrived about them to the others; a newcomer also hears of a running play or share.
function admitAll(room) {
  if (!room.owner) return;
  const fresh = room.members.filter((m) => !m.admitted);
  for (const m of fresh) toRoom(room, 'room:newParticipantArrived', { _name: m.name, _role: m.role, _mediaStatus: m.mediaStatus });
  for (const m of fresh) {
    m.admitted = true;
    send(m, 'room:existingParticipants', { _sdp: answerSdp(m.offer, {}), _participants: room.members.map(participant) });
    if (room.play) send(m, 'room:videoNotice', room.play.notice);
    for (const s of room.members) if (s.screen && s !== m) send(m, 'room:desktopSharingNotify', { _name: s.name });
  }
}
function leaveRoom(m) {
  const room = m.room;
  if (!room) return;
  room.members.splice(room.members.indexOf(m), 1);
  m.room = null;
  if (m.screen) toRoom(room, 'room:desktopSharingStop', { _name: m.name });
  if (room.owner === m) {
    room.owner = room.members.find((x) => x.role === 'agent') || null;
    if (room.owner) toRoom(room, 'room:ownerChanged', { _name: room.owner.name });
  }
  if (m.admitted) toRoom(room, 'room:participantLeft', { _name: m.name });
  m.admitted = false; m.screen = null;
  if (!room.members.length) rooms.delete(room.key);
  log('room', room.key, '-', m.name, room.owner ? `(owner ${room.owner.name})` : '(no owner)');
}

const roomHandlers = {
  'room:joinRoom'(m, d, ack) {
    const key = `${d._companyId ?? ''}/${d._roomName ?? ''}`, name = String(d._name || '');
    if (m.room) leaveRoom(m);
    const same = memberNamed(rooms.get(key), name);
    if (same) leaveRoom(same);
    if (!rooms.has(key)) rooms.set(key, { key, members: [], owner: null, play: null });
    const room = rooms.get(key);
    Object.assign(m, { name, role: d._role === 'agent' ? 'agent' : 'user', mediaStatus: d._mediaStatus || {},
      offer: d._sdp, tracks: tracksOf(d._sdp), screen: null, room, admitted: false });
    room.members.push(m);
    const ownerless = !room.owner && m.role === 'agent' ? room.members.filter((x) => x.admitted) : [];
    if (!room.owner && m.role === 'agent') room.owner = m;
    log('room', key, '+', name, m.role, room.owner ? `(owner ${room.owner.name})` : '(no owner: waits)');
    ack && ack(null, { socketId: roomSocketId(m.socket) });
    admitAll(room);
    for (const x of ownerless) send(x, 'room:ownerChanged', { _name: name }); // members left without an owner
  },
  'room:receiveVideoFrom'(m, d) {
    const src = memberNamed(m.room, d._name);
    if (!src) return log('  (no member', d._name + ')');
    send(m, 'room:receiveVideoAnswer', { _name: src.name, _sdp: answerSdp(d._sdp, src.tracks) });
  },
  'sp:stopStream'(m, d, ack) {
    leaveRoom(m);
    ack && ack(null, {});
  },
  'room:blindStart': (m, d) => m.room && toRoom(m.room, 'room:blindStart', { _name: d._name }),
  'room:blindStop': (m, d) => m.room && toRoom(m.room, 'room:blindStop', { _name: d._name }),
  // Play: the media server "plays" _uri as one video track of its own to the whole room.
  'room:videoPlay'(m, d) {
    if (!m.room) return log('  (not in a room)');
    const notice = { _uri: d._uri, _name: d._name || m.name, _isVoiceMuted: truthy(d._isVoiceMuted), _from: m.name };
    m.room.play = { notice, tracks: playTracks() };
    toRoom(m.room, 'room:videoNotice', notice);
  },
  'video:receive'(m, d) {
    if (!m.room || !m.room.play) return log('  (no video playing)');
    send(m, 'video:receivesdp', { _sdp: answerSdp(d._sdp, m.room.play.tracks) });
  },
  'video:stop'(m) {
    if (!m.room) return;
    m.room.play = null;
    toRoom(m.room, 'video:stop', {});
  },
  // Desktop sharing: the sharer's send-only offer is answered in message:desktopSharingResponse; the
  // others are told and their receive-only offers are answered with the shared screen's tracks.
  'message:desktopSharing'(m, d) {
    if (!m.room) return log('  (not in a room)');
    m.screen = tracksOf(d._sdp);
    send(m, 'message:desktopSharingResponse', { _sdp: answerSdp(d._sdp, {}) });
    toRoom(m.room, 'room:desktopSharingNotify', { _name: m.name }, m);
  },
  'room:desktopSharingReceiveFrom'(m, d) {
    const src = memberNamed(m.room, d._name);
    if (!src || !src.screen) return log('  (nothing shared by', d._name + ')');
    send(m, 'room:desktopSharingReceiveAnswer', { _name: src.name, _sdp: answerSdp(d._sdp, src.screen) });
  },
  'room:desktopSharingStop'(m) {
    if (!m.room || !m.screen) return;
    m.screen = null;
    toRoom(m.room, 'room:desktopSharingStop', { _name: m.name }, m);
  },
  'message:mediaStatus'(m, d) { // kept for later joiners' lists, then relayed
    for (const k of ['_hasVideo', '_hasAudio', '_videoWidth', '_videoHeight']) if (k in d) m.mediaStatus[k] = d[k];
    roomRelay(m, 'message:mediaStatus', d);
  },
  'report:error': () => {},
};
function roomRelay(m, event, data) {
  if (!m.room) return log('  (not in a room:', event + ')');
  const to = data._to && memberNamed(m.room, data._to);
  if (to && to !== m && to.admitted) send(to, event, data); else toRoom(m.room, event, data, m);
}

function onRoomConnection(socket) {
  const m = { socket, name: '', role: 'user', mediaStatus: {}, offer: '', tracks: {}, screen: null, room: null, admitted: false };
  roomMembers.set(roomSocketId(socket), m);
  log('connect /room', socket.id, JSON.stringify(socket.handshake.query));
  socket.onAny((event, ...args) => {
    const ack = typeof args[args.length - 1] === 'function' ? args.pop() : null;
    const data = args[0] && typeof args[0] === 'object' ? args[0] : {};
    log('<- /room', event, 'from', m.name || data._name || socket.id);
    if (roomHandlers[event]) roomHandlers[event](m, data, ack);
    else if (RELAYED.has(event) || RELAYED_PREFIXES.some((p) => event.startsWith(p))) roomRelay(m, event, data);
    else log('  (unhandled', event + ')');
    ack && ack(null, {});
  });
  socket.on('disconnect', (reason) => {
    log('disconnect /room', m.name || socket.id, reason);
    leaveRoom(m);
    roomMembers.delete(roomSocketId(socket));
  });
}

// ---------------------------------------------------------------- start
const server = https.createServer(ensureCertificate(), web);
const io = new Server(server, { allowEIO3: true }); // EIO3: the client's socket.io-client Java 1.0.x
io.of('/').on('connection', onConnection);
io.of('/room').on('connection', onRoomConnection);
server.listen(PORT, () => log('listening on', PORT));
